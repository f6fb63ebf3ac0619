/*
 * Debounces size changes: update records the latest size only after setTabBuilder has run, and run
 * polls every 500 ms, passing a changed size to updateSizeGraph on the FX thread. An interrupt
 * ends polling.
 */
package ru.pelrelix.application;

import javafx.application.Platform;

public class UpdateSizeWindow extends Thread {
    private volatile int sizeNew = 0,sizeNow = 0, sizeLater = 0;
    private TabPaneBuilder tpb;
    public void run() {
        while(true) {
            try {
                Thread.sleep(500);
                if(sizeNew != sizeLater) {
                    Platform.runLater(() -> tpb.updateSizeGraph(sizeNew));
                    sizeLater = sizeNew;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                // An interrupt stops the polling.
                return;
            }
        }
    }
    public void setTabBuilder(TabPaneBuilder tpb){
        this.tpb = tpb;
    }
    public void update(int size){
        if(tpb == null) return;
        sizeNew = size;
    }
}
