package ru.pelrelix.application.UIComponents;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.util.StringConverter;

/**
 * Поле времени (ЧЧ:ММ:СС) рядом с выбором даты. Время можно ввести с клавиатуры
 * или менять стрелками по одной минуте.
 */
public class TimeSpinner extends Spinner<LocalTime> {

    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss");

    public TimeSpinner() {
        SpinnerValueFactory<LocalTime> factory = new SpinnerValueFactory<LocalTime>() {
            @Override
            public void decrement(int steps) {
                setValue(getValue().minusMinutes(steps));
            }

            @Override
            public void increment(int steps) {
                setValue(getValue().plusMinutes(steps));
            }
        };
        factory.setConverter(new StringConverter<LocalTime>() {
            @Override
            public String toString(LocalTime time) {
                return time == null ? "" : FORMAT.format(time);
            }

            @Override
            public LocalTime fromString(String text) {
                return LocalTime.parse(text.trim(), FORMAT);
            }
        });
        factory.setValue(LocalTime.MIDNIGHT);
        setValueFactory(factory);
        // Введенный текст принимается и при уходе фокуса (например, по кнопке "Применить"),
        // а не только по Enter.
        focusedProperty().addListener((obs, was, focused) -> {
            if (!focused && isEditable()) {
                commitValue();
            }
        });
    }

    public void setTime(LocalTime time) {
        getValueFactory().setValue(time);
    }
}
