package ru.pelrelix.application;

/**
 * Класс предназначен для вспомогательного преобразования данных
 */

public class FormatData {


    /**
     * Метод формирует строковое обозначение номера ИСА
     *
     * @param ISA номер ИСА
     * @return строка вида "XX.YYY"
     */
    public static String getISA(int ISA) {
        String result = "";

        // The low two digits come first, then the rest padded to three digits, e.g. 12345 ->
        // "45.123" and 507 -> "07.005".
        if (ISA % 100 < 10) result += "0";
        result += ISA % 100 + ".";
        int tmp = ISA / 100;
        int nDigits = 1; // количество цифр
        while (tmp >= 10) {
            tmp /= 10;
            nDigits++;
        }
        for (int i = 0; i < (3 - nDigits); i++) {
            result += "0";
        }
        result += ISA / 100;
        return result;
    }

    /**
     * Метод предназначен для получения строкового обозначения номера месяца
     *
     * @param i номер месяца
     * @return строка с названием
     */
    public static String getMonth(int i) {
        // Genitive month names for 1..12.
        String result = null;
        switch (i) {
            case (1):
                result = "января";
                break;
            case (2):
                result = "февраля";
                break;
            case (3):
                result = "марта";
                break;
            case (4):
                result = "апреля";
                break;
            case (5):
                result = "мая";
                break;
            case (6):
                result = "июня";
                break;
            case (7):
                result = "июля";
                break;
            case (8):
                result = "августа";
                break;
            case (9):
                result = "сентября";
                break;
            case (10):
                result = "октября";
                break;
            case (11):
                result = "ноября";
                break;
            case (12):
                result = "декабря";
                break;
            default:
                // Any other number yields the text "null", not a null reference.
                result = "null";

        }

        return result;

    }

}
