package ru.pelrelix.application.exception;

/**
 * Ошибка программы с сообщением для пользователя (например, ошибка файла конфигурации).
 */
public class InfoPortalException extends Exception {

    private static final long serialVersionUID = 1L;

    public InfoPortalException(String message) {
        super(message);
    }
}
