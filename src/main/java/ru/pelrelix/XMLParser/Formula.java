/*
 * Named integer functions selectable from the configuration file. Each constant pairs the name
 * that getFormula matches with the exact number of arguments aplay requires. aplay checks the
 * count, then passes the list's values, in list order, to the matching private helper. An unknown
 * name or a wrong count raises InfoPortalException with a configuration-error message.
 */
package ru.pelrelix.XMLParser;

import java.util.List;

import ru.pelrelix.application.exception.InfoPortalException;

public enum Formula {

    SHIFT16_AND_OR("shift16_and_or", 2),
    SHIFT16_AND_AND("shift16_and_and", 2),
    ADD("add", 2),
    SUB("sub", 2),
    MULT("mult", 2),
    MULT_NM_AND_ADD("mult_nm_and_add", 4),
    DIV("div", 2);


    private final String name;

    private final int argumentCount;

    Formula(String name, int argumentCount) {
        this.name = name;
        this.argumentCount = argumentCount;
    }

    /**
     * List position is the helper's parameter order: SUB with [10, 3] gives 7.
     */
    public int aplay(List<Integer> functionArguments) throws InfoPortalException {
        checkCount(functionArguments.size());

        switch (this) {
            case SHIFT16_AND_OR:
                return shiftAndOr(functionArguments.get(0), functionArguments.get(1));
            case SHIFT16_AND_AND:
                return shiftAndAnd(functionArguments.get(0), functionArguments.get(1));
            case ADD:
                return add(functionArguments.get(0), functionArguments.get(1));
            case SUB:
                return sub(functionArguments.get(0), functionArguments.get(1));
            case MULT:
                return mult(functionArguments.get(0), functionArguments.get(1));
            case DIV:
                return div(functionArguments.get(0), functionArguments.get(1));
            case MULT_NM_AND_ADD:
                return mult_nm_and_add(functionArguments.get(0), functionArguments.get(1),
                        functionArguments.get(2), functionArguments.get(3));
            default:
                // Every constant has a case above, so this branch is not reached.
                return 0;
        }

    }

    public String getName() {
        return name;
    }

    public static Formula getFormula(String formulaName) throws InfoPortalException {
        for (Formula formula : Formula.values())
            if (formula.getName().equals(formulaName))
                return formula;

        throw new InfoPortalException("Ошибка файла конфигурации, неизвестная функция, " + formulaName);
    }

    private void checkCount(int argumentCount) throws InfoPortalException {
        if (argumentCount != this.argumentCount)
            throw new InfoPortalException("Ошибка файла конфигурации, не правильное количество " +
                    "аргументов функции");
    }

    /**
     * a goes into the upper 16 bits and b is ORed in unmasked: a = 1, b = 2 give 0x00010002 =
     * 65538, while b = -1 gives -1.
     */
    private int shiftAndOr(int a, int b) {
        return ((a << 16) & 0xFFFF0000) | b;
    }

    /**
     * Only the bits of b that are also set in a << 16 survive, so the low 16 bits are always 0: a
     * = 1, b = 0x30000 give 0x10000.
     */
    private int shiftAndAnd(int a, int b) {
        return ((a << 16) & 0xFFFF0000) & b;
    }

    /**
     * add, sub and mult use int arithmetic, which wraps silently on overflow.
     */
    private int add(int a, int b) {
        return a + b;
    }

    private int sub(int a, int b) {
        return a - b;
    }

    private int mult(int a, int b) {
        return a * b;
    }

    /**
     * Truncates toward zero (7 / 2 = 3, -7 / 2 = -3) and throws ArithmeticException when b is 0.
     */
    private int div(int a, int b) {
        return a / b;
    }

    /**
     * Arguments arrive as a, n, b, m: [2, 3, 4, 5] gives 2*3 + 4*5 = 26.
     */
    private int mult_nm_and_add(int a, int n, int b, int m) {
        return a * n + b * m;
    }
}
