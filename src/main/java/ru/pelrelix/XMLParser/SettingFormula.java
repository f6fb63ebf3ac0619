/*
 * Pairs a Formula with its configured FunctionArgument list, kept as passed. The formula is
 * resolved by name at construction, so an unknown name fails there with InfoPortalException. aplay
 * takes already computed integers rather than the stored arguments and forwards them unchanged.
 */
package ru.pelrelix.XMLParser;

import java.util.List;

import ru.pelrelix.application.exception.InfoPortalException;

public class SettingFormula {
    private final Formula formula;
    private final List<FunctionArgument> functionArguments;


    public SettingFormula(String formula, List<FunctionArgument> arguments) throws InfoPortalException {
        this.formula = Formula.getFormula(formula);
        this.functionArguments = arguments;
    }

    public int aplay(List<Integer> arguments) throws InfoPortalException {
        return formula.aplay(arguments);
    }

    public List<FunctionArgument> getArguments() {
        return functionArguments;
    }
}
