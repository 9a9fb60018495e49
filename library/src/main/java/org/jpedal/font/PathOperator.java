/*
 * Reads integer width and height from the operands of the current content stream operator,
 * deriving them in a way chosen by the operator code passed to execute. setOperands must be called
 * first, because execute reads the stored stream.
 */
package org.jpedal.font;

/**
 * reads the size values of a move or rectangle operator
 */
final class PathOperator extends XObjectRenderer {

    int width,height;

    private ContentStream operands;

    //flag to tell if path or rectangle
    boolean rectangle;

    /**
     * store parameters to be parsed
     */
    public final void setOperands(final ContentStream s) {
        operands = s;
    }

    public final void execute(final int typeOfOperand) {

        switch (typeOfOperand) {

            // For this code, a zero operand 5 or 4 is replaced by operand 1 minus operand 3, or
            // operand 0 minus operand 2. For example, operand 5 = 0, operand 1 = 40 and operand 3
            // = 10 give a width of 30, and the int cast truncates any fraction.
            case 25649:
                rectangle=true;
                width=(int) operands.getFloat(5);
                if(operands.getFloat(5)==0)
                    width=(int) (operands.getFloat(1)-operands.getFloat(3));
                else
                    width=(int) operands.getFloat(5);
                height=(int) operands.getFloat(4);
                if(operands.getFloat(4)==0)
                    height=(int) (operands.getFloat(0)-operands.getFloat(2));
                else
                    height=(int) operands.getFloat(4);
                break;

            case 25648:
                width=(int) operands.getFloat(0);
                height=(int) operands.getFloat(1);
                rectangle=false;
                break;

            default:
                break;
        }
    }
}
