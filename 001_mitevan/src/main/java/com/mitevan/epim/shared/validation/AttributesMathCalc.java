/*
 * Computes a numeric attribute from a formula setting such as [price]*[qty]+10 and writes the
 * result to the target attribute. validate substitutes each bracketed name with the item's value,
 * strips spaces, rejects any other character, and splits the text into number and operator tokens.
 * It then reorders those tokens into Reverse Polish Notation with an operator stack ranked by
 * getPrecedence. compute evaluates that list with a second stack, calling calculationOperation for
 * each operator. Bad input found during substitution or filtering returns false with a message in
 * errMsg, while an empty formula returns true and writes nothing.
 */
package com.mitevan.epim.shared.validation;

import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.util.EnvironmentManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;
import java.util.Vector;

public class AttributesMathCalc extends BaseCustomValidationAction {
    /**
     * Static so that the static helpers compute and calculationOperation can log too.
     */
    protected static EPIMLogger logger = EPIMLogManager.getInstance()
                                                       .getLogger("com.mitevan.epim.io");

    /* get the one and only instance of object */
    protected static EnvironmentManager env = EnvironmentManager.getInstance();

    public AttributesMathCalc() {
        super();
    }

    /**
     * returns special property keys for editing in the screen.
     *
     * @return  list of properties: the formula to calculate
     * @throws Exception
     */
    public Collection<String> getPropertyKeyList() throws Exception {
        // validate reads this same key from propertyHash, so the two strings must match.
        ArrayList<String> propertyList = new ArrayList<String>();
        propertyList.add("Formula");
        return (propertyList);
    }

    /*
     *  Evaluates the configured formula, with attribute
     *  values substituted for its variables, and stores
     *  the result in the given attribute
     *
     *  return false if the formula cannot be evaluated
     */
    public boolean validate(String attrName, String attrValue,
        ItemObject itemData, HashMap<String,String> propertyHash,
        StringBuffer errMsg) throws Exception {
        getLogger().fine("Enter with attrName = " + attrName + ", attrValue = " +
            attrValue);

        if ((attrName == null) || (attrName.length() == 0)) {
            return true;
        }

        // The cast is needed only for getCurSession when a {name} variable asks for a code set
        // description.
        CustomRepositoryItem item = (CustomRepositoryItem) itemData;

        // LOAD THE FORMULA
        String formulaString = propertyHash.get("Formula");

        // IF FORMULA NOT EMPTY?
        if ((formulaString != null) && (formulaString.length() > 0)) {
            StringBuffer expression = new StringBuffer();
            StringBuffer variableName = new StringBuffer();
            // useA is true while formula text is being copied and false while a variable name
            // between brackets is being collected.
            boolean useA = true;

            // Replace variables with their attribute data
            // Example: [value]2 becomes 1002
            //
            // Indicato to get the value from codeset table
            boolean getCodeSetDescriptionValue = false;

            // Variable type is [a] or {a}
            char[] formaulaCharArray = formulaString.toCharArray();

            // In a single pass, text outside brackets is copied to expression as is, text inside
            // accumulates in variableName, and a closing bracket swaps in the value. Bracket kinds
            // are not paired: an opening { asks for the code set description whichever closing
            // bracket follows.
            for (int i = 0; i < formaulaCharArray.length; i++) {
                if ((formaulaCharArray[i] == '[') ||
                        (formaulaCharArray[i] == '{')) {
                    useA = false;

                    if (formaulaCharArray[i] == '{') {
                        // flag to get value from codeset table
                        getCodeSetDescriptionValue = true;
                    }
                } else if ((formaulaCharArray[i] == ']') ||
                        (formaulaCharArray[i] == '}')) {
                    logger.fine("Variable name: " + variableName.toString());

                    // getting data of attirbute
                    String variableValue = itemData.getDataByFormatAttrName(variableName.toString());

                    // For a {name} variable the plain value is fetched but then replaced by the
                    // code set description, which must itself parse as a number below.
                    if (getCodeSetDescriptionValue) {
                        variableValue = itemData.getCodeSetDescriptionDataByFormatAttrName(variableName.toString(),
                                item.getCurSession());
                    }

                    // reset flag
                    getCodeSetDescriptionValue = false;

                    logger.fine("Variable value: " + variableValue);

                    // error if variable has no data
                    if (variableValue == null) {
                        // Only null stops the calculation here; an empty string instead fails the
                        // number check below.
                        logger.fine("'" + variableName.toString() + "'" +
                            " is empty");
                        errMsg.append("'" + variableName.toString() + "'" +
                            " is empty");

                        return false;
                    }

                    Double variableValueDbl = null;

                    // error if variable has no number
                    try {
                        // Double.valueOf also accepts forms such as 1e3, but the character filter
                        // below keeps only digits, dots and operators, so such a value later fails
                        // as an invalid formula.
                        variableValueDbl = Double.valueOf(variableValue);
                        logger.fine("Data in attribute " + "'" + variableValue +
                            "'" + " is " + variableValueDbl);
                    } catch (Exception e) {
                        logger.fine("Data in attribute " + "'" + variableValue +
                            "'" + " is not a number");
                        errMsg.append("Data in attribute " + "'" + variableValue +
                            "'" + " is not a number");

                        return false;
                    }

                    // Negative numbers are written as (0-x)
                    if ((variableValueDbl != null) &&
                            (variableValueDbl < 0.000)) {
                        // The raw text keeps its minus sign, so -5 becomes (0-5), which the
                        // tokenizer handles as an ordinary subtraction because it has no unary
                        // minus.
                        expression.append("(0" + variableValue + ")");
                    } else {
                        expression.append(variableValue);
                    }

                    useA = true;

                    // A fresh buffer per variable keeps successive names from running together.
                    variableName = new StringBuffer();
                } else {
                    if (useA) {
                        expression.append(formaulaCharArray[i]);
                    } else {
                        variableName.append(formaulaCharArray[i]);
                    }
                }
            }

            // clean formula if spaces existing
            StringBuffer fresult = new StringBuffer();

            // Any character other than a digit, dot, + - * / ^ or a parenthesis rejects the whole
            // formula, including letters left by a name written without brackets.
            for (int i = 0; i < expression.length(); i++) {
                char c = expression.charAt(i);

                // skip spaces
                if (c != ' ') {
                    // Only accept numbers from 0 to 9 and dot(.)
                    // or symbols to form the FORMULA
                    if (!((('0' <= c) && (c <= '9')) || (c == '.') ||
                            (c == '+') || (c == '-') || (c == '*') ||
                            (c == '/') || (c == '^') || (c == '(') ||
                            (c == ')'))) {
                        logger.fine("Formula '" + formulaString + "'" +
                            " is not valid");
                        errMsg.append("Formula '" + formulaString + "'" +
                            " is not valid");

                        return false;
                    }

                    fresult.append(c);
                }
            }

            // Mark Parsed Formula
            logger.fine("Parsed Formula:\r\n\t " + fresult.toString());

            /*
             * Convert Infix Notation to Reverse Polish Notation
             */
            // Break formula into number and operator tokens
            Vector<String> tokenList = new Vector<String>();
            String numbers = "";

            // Consecutive digits and dots form one number token and every other character is its
            // own token, so 12.5*(3) gives 12.5, *, (, 3, ).
            for (int i = 0; i < fresult.length(); i++) {
                char c = fresult.charAt(i);

                if (isNumber(c)) {
                    numbers = new String(numbers + c);
                } else {
                    if (!numbers.equals("")) {
                        tokenList.add(numbers);
                        numbers = new String("");
                    }

                    tokenList.add(String.valueOf(c));
                }
            }

            if (!numbers.equals("")) {
                tokenList.add(numbers);
            }

            Vector<String> formulaRPN = new Vector<String>();
            Stack<String> stack = new Stack<String>();

            // Numbers go straight to output, and each operator first pops any stacked operator of
            // equal or higher precedence. So 8-3-2 becomes 8 3 - 2 - and 2+3*4 becomes 2 3 4 * +.
            for (int i = 0; i < tokenList.size(); i++) {
                char character = tokenList.get(i).charAt(0);

                if (isNumber(character)) {
                    formulaRPN.add(tokenList.get(i));
                } else {
                    // add +/-/(/)/*/ to stack
                    if ((character != '(') && (character != ')')) {
                        // An open parenthesis has precedence 0, so it stops this loop and stays on
                        // the stack until its closing parenthesis arrives.
                        while ((stack.size() != 0) &&
                                (getPrecedence(stack.peek().toString()
                                      .charAt(0)) >= getPrecedence(character))) {
                            formulaRPN.add(stack.pop());
                        }

                        stack.push(String.valueOf(character));
                    }

                    if (character == '(') {
                        stack.push("(");
                    }

                    // A closing parenthesis moves operators to output until the matching open
                    // parenthesis, which is then discarded, so parentheses never reach formulaRPN.
                    if ((character == ')') && !stack.empty()) {
                        while ((stack.peek().toString().charAt(0)) != '(') {
                            formulaRPN.add(stack.pop());

                            if (stack.empty()) {
                                break;
                            }
                        }

                        if (!stack.empty() &&
                                (stack.peek().toString().charAt(0) == '(')) {
                            stack.pop();
                        }
                    }
                }
            }

            // Operators still stacked at the end are appended in pop order, so the last one pushed
            // is applied first.
            while (!stack.empty()) {
                formulaRPN.add(stack.pop());
            }

            // Log Reverse Polish formula
            logger.fine("ReversePolish Formula:\r\n\t");

            Iterator<String> iter = formulaRPN.iterator();

            while (iter.hasNext()) {
                String element = iter.next();
                logger.fine(element + " ");
            }

            logger.fine("");

            // evaluate the Reverse Polish formula
            double calculatedValue = compute(formulaRPN);
            // compute runs outside any try block, so an exception from it leaves validate instead
            // of returning false; division by zero does not throw but yields Infinity or NaN.
            Double cv = new Double(calculatedValue);

            try {
                // The result is stored in Double text form, so 6 is written as 6.0; a failed write
                // is only logged and validate still returns true.
                itemData.updateItemDataByFormatAttrName(attrName,
                    String.valueOf(cv), false);
            } catch (Exception ex) {
                getLogger().severe(ex);
            }
        }

        return true;
    } //endof validate

    /**
     * Evaluates a formula in Reverse Polish Notation.
     */
    private static double compute(Vector<String> formulaRPN)
        throws Exception {
        // Numbers are pushed as text, each operator replaces its two operands with its result, and
        // the single value left at the end is the answer.
        Stack<String> stack = new Stack<String>();

        for (int i = 0; i < formulaRPN.size(); i++) {
            String element = formulaRPN.get(i);

            if (isNumber(element.charAt(0))) {
                stack.push(element);
            } else {
                // The right operand is popped first, so for 0 3 - the call is
                // calculationOperation("0", "3", "-"), which gives -3.0 and is pushed back as text
                // for the next operator.
                String operand1 = stack.pop();
                String operand2 = stack.pop();
                double tempResult = calculationOperation(operand2, operand1,
                        element);
                stack.push(Double.toString(tempResult));
            }
        }

        return Double.parseDouble(stack.pop());
    }

    /**
     * Applies the operator to the two operands.
     */
    private static double calculationOperation(String input1, String input2,
        String function) {
        // input1 is the left operand and input2 the right, so order matters for -, / and ^; an
        // operator not matched below leaves result at 0.0.
        double operand1 = 0.0;
        double operand2 = 0.0;
        double result = 0.0;

        if (input1.equals("e")) {
            operand1 = 2.718281828459045;
        } else if (input1.equals("pi")) {
            operand1 = 3.141592653589793;
        } else {
            operand1 = Double.parseDouble(input1);
        }

        if (input2.equals("e")) {
            operand2 = 2.718281828459045;
        } else if (input2.equals("pi")) {
            operand2 = 3.141592653589793;
        } else {
            operand2 = Double.parseDouble(input2);
        }

        logger.fine("\tCalculationOperation: " + operand1 + function + operand2);

        if (function.equals("+")) {
            result = operand1 + operand2;
        } else if (function.equals("-")) {
            result = operand1 - operand2;
        } else if (function.equals("*")) {
            result = operand1 * operand2;
        } else if (function.equals("/")) {
            result = operand1 / operand2;
        } else if (function.equals("^")) {
            result = Math.pow(operand1, operand2);
        }

        logger.fine(" = " + result);

        return result;
    }

    /**
     * Check if character is a number(decimals included)
     */
    private static boolean isNumber(char c) {
        // Only digits and the dot count, so a token's first character decides whether it is a
        // number or an operator.
        if (((('0' <= c) && (c <= '9')) || (c == '.'))) {
            return true;
        } else {
            return false;
        }
    }

    //
    // return precedence value
    private static int getPrecedence(char c) {
        // A higher value binds tighter; '(' and any unlisted character get 0, which lets an open
        // parenthesis halt the popping loop in validate.
        int pri = 0;

        if (c == '=') {
            pri = 1;
        } else if ((c == '+') || (c == '-')) {
            pri = 2;
        } else if ((c == '*') || (c == '/')) {
            pri = 3;
        } else if (c == '^') {
            pri = 4;
        }

        return pri;
    }
}//endof AttributesMathCalc
