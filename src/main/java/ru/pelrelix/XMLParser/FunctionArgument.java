/*
 * Immutable description of one formula argument. The type "index" or "value" becomes isIndex,
 * alongside an integer value and an order. Any other type string throws InfoPortalException, and a
 * null type throws NullPointerException from the string switch.
 */
package ru.pelrelix.XMLParser;

import ru.pelrelix.application.exception.InfoPortalException;

public class FunctionArgument {
    private final boolean isIndex;
    private final int value;
    private final int order;

    public FunctionArgument(String type, int value, int order) throws InfoPortalException {
        switch (type) {
            case "index":
                isIndex = true;
                break;
            case "value":
                isIndex = false;
                break;
            default:
                throw new InfoPortalException("Ошибка файла конфигурации, не известный тип аргумента");
        }
        this.value = value;
        this.order = order;
    }

    public boolean isIndex() {
        return isIndex;
    }

    public int getOrder() {
        return order;
    }

    public int getValue() {
        return value;
    }
}
