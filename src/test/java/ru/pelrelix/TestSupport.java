/*
 * Shared test helpers. The JavaFX toolkit is started once when the class loads, and the program
 * folder under the user's home is rebuilt from the repo copy. Tests hand work to the FX thread
 * through fx and wait for it, and they reach private fields and controls by reflection and by
 * searching node trees. Archives are opened by running ArcParser synchronously with a Core that
 * captures its result. Windows and dialogs are found by polling for about ten seconds before an
 * AssertionError.
 */
package ru.pelrelix;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.stage.Stage;
import javafx.stage.Window;

import ru.pelrelix.Archive.Archive;
import ru.pelrelix.ArchiveParse.ArcParser;
import ru.pelrelix.Parameters.GlobalParameters;
import ru.pelrelix.application.UICore;

/**
 * Test helpers: a running JavaFX toolkit, the program's folder (InfoPortal_v3 of the repo) in the
 * test home folder, and opening an archive through ArcParser as UICore starts it.
 */
public final class TestSupport {

    /**
     * The path is relative to the working directory, so tests must run from the folder that holds
     * src; the same holds for the InfoPortal_v3 copy in resetHome.
     */
    public static final File SAMPLE = new File("src/test/resources/sample.arh");
    /**
     * The program's folder under the real user home; tests that change files here rely on
     * resetHome to restore it.
     */
    public static final Path HOME = Paths.get(System.getProperty("user.home"), "InfoPortal_v3");

    static {
        try {
            // Platform.startup may run only once per JVM; a second call throws
            // IllegalStateException, which is ignored because the toolkit is then already running.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
        }
        // Without this, hiding the last window would shut the toolkit down and later FX work could
        // not run.
        Platform.setImplicitExit(false);
        resetHome();
    }

    private TestSupport() {
    }

    /** Lays the repo's InfoPortal_v3 anew in the test home folder. */
    public static void resetHome() {
        try {
            if (Files.exists(HOME))
                try (Stream<Path> walk = Files.walk(HOME)) {
                    // Reverse order deletes children before their folders, because File.delete
                    // cannot remove a folder that is not empty.
                    walk.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
                }
            Path source = Paths.get("InfoPortal_v3");
            try (Stream<Path> walk = Files.walk(source)) {
                for (Path p : (Iterable<Path>) walk::iterator) {
                    // Each path is mapped through its relative string, so the copy keeps the
                    // source tree's layout under HOME.
                    Path target = HOME.resolve(source.relativize(p).toString());
                    // The walk yields each folder before its contents, so folders exist before
                    // files are copied into them.
                    if (Files.isDirectory(p))
                        Files.createDirectories(target);
                    else
                        Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            // IO failures become unchecked so that resetHome can run in the static initializer,
            // which cannot throw checked exceptions.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the task on the FX thread and blocks the caller until it finishes, returning its value;
     * an error thrown by the task comes back wrapped in ExecutionException, and a TimeoutException
     * follows after 30 seconds. Calling this on the FX thread itself would block that thread until
     * the timeout, since the queued task cannot run in the meantime. fx(() -> null) works as a
     * barrier: it returns once everything queued on the FX thread before it has run.
     */
    public static <T> T fx(Callable<T> task) throws Exception {
        CompletableFuture<T> future = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                future.complete(task.call());
            } catch (Throwable t) {
                // Catches Throwable, not only Exception, so an assertion error inside the task
                // reaches the caller instead of being lost on the FX thread.
                future.completeExceptionally(t);
            }
        });
        return future.get(30, TimeUnit.SECONDS);
    }

    /**
     * Runnable form for tasks with no result; it waits in the same way.
     */
    public static void fx(Runnable task) throws Exception {
        fx(() -> {
            task.run();
            return null;
        });
    }

    /** A UICore that keeps what the parser hands it instead of showing it. */
    public static class Core extends UICore {
        /**
         * The parser reports success through arcVisual and failure through error; each reference
         * keeps the latest value and stays null until called.
         */
        public final AtomicReference<Archive> archive = new AtomicReference<>();
        public final AtomicReference<String> error = new AtomicReference<>();

        @Override
        public void arcVisual(Archive arc, boolean newFlag) {
            archive.set(arc);
        }

        @Override
        public void error(String text) {
            error.set(text);
        }
    }

    /** Parses the file as UICore.openArchive does, on this thread. */
    public static Core parse(File file, GlobalParameters gp) throws Exception {
        Core core = new Core();
        // ArcParser is given a stage, so one is created on the FX thread.
        Stage stage = fx(() -> new Stage());
        new ArcParser(file, new ProgressBar(), new Label(), core, stage, true, gp).run();
        // Barrier: anything the parser queued on the FX thread has run before core is returned.
        fx(() -> null);
        return core;
    }

    public static Archive open(File file) throws Exception {
        // Returns null when the parser reported an error instead of an archive.
        return parse(file, new GlobalParameters()).archive.get();
    }

    /** Finds a showing window by title, waiting for it to appear. */
    public static Stage window(String title) throws Exception {
        // Up to 100 checks, 100 ms apart (about ten seconds); each check runs on the FX thread,
        // where the window list is read.
        for (int i = 0; i < 100; i++) {
            Stage found = fx(() -> Window.getWindows().stream()
                    .filter(w -> w instanceof Stage && title.equals(((Stage) w).getTitle()) && w.isShowing())
                    .map(w -> (Stage) w).findFirst().orElse(null));
            if (found != null)
                return found;
            Thread.sleep(100);
        }
        throw new AssertionError("no window " + title);
    }

    /** Presses the button of the showing dialog (alert) whose text is given. */
    public static void answer(String buttonText) throws Exception {
        for (int i = 0; i < 100; i++) {
            Boolean done = fx(() -> {
                for (Window w : Window.getWindows())
                    if (w.isShowing() && w.getScene().getRoot() instanceof DialogPane) {
                        DialogPane pane = (DialogPane) w.getScene().getRoot();
                        for (ButtonType type : pane.getButtonTypes())
                            if (type.getText().equals(buttonText)) {
                                ((Button) pane.lookupButton(type)).fire();
                                return true;
                            }
                    }
                return false;
            });
            // The Boolean from fx is unboxed here; the task only ever returns true or false.
            if (done)
                return;
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog button " + buttonText);
    }

    /** The first node under root (root included) of the given type whose text, if given, matches. */
    public static <T extends Node> T find(Parent root, Class<T> type, String text) {
        T found = search(root, type, text);
        if (found == null)
            throw new AssertionError("no " + type.getSimpleName() + " " + text);
        return found;
    }

    /**
     * Depth-first, node before its children: returns the first match in that order, or null.
     */
    private static <T extends Node> T search(Node node, Class<T> type, String text) {
        // A null text matches any node of the type; otherwise the node must be Labeled and carry
        // exactly that text.
        if (type.isInstance(node) && (text == null || text.equals(textOf(node))))
            return type.cast(node);
        if (node instanceof Parent)
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                T found = search(child, type, text);
                if (found != null)
                    return found;
            }
        // The content of a ScrollPane or TitledPane is searched directly when the child list did
        // not lead to a match, because that content is not among the control's own children until
        // its skin places it.
        if (node instanceof javafx.scene.control.ScrollPane && ((javafx.scene.control.ScrollPane) node).getContent() != null)
            return search(((javafx.scene.control.ScrollPane) node).getContent(), type, text);
        if (node instanceof javafx.scene.control.TitledPane && ((javafx.scene.control.TitledPane) node).getContent() != null)
            return search(((javafx.scene.control.TitledPane) node).getContent(), type, text);
        return null;
    }

    /**
     * Only Labeled controls have text here; any other node gives null and so never matches a given
     * text.
     */
    private static String textOf(Node node) {
        if (node instanceof javafx.scene.control.Labeled)
            return ((javafx.scene.control.Labeled) node).getText();
        return null;
    }

    /**
     * Walks from the object's class up through its superclasses, so inherited private fields are
     * found, and a field in a subclass hides a same-named one above it; the cast to T is
     * unchecked, so a wrong expected type fails at the caller's assignment.
     */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass())
            for (java.lang.reflect.Field f : c.getDeclaredFields())
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return (T) f.get(owner);
                }
        throw new NoSuchFieldException(name);
    }
}
