import java.util.Stack;
import java.util.Vector;
import java.util.jar.JarFile;

/**
 *  Each instance of this class
 *    Takes a tokenized equation with numbers in parentheses and operations
 *    Translates it into RPN order, respecting parentheses and operator precedence
 *    Returns the RPN tokens, wrapped in "{" and "]", in the passed token vector
 */

public class RPN
{
    /**
     * Operator codes. Each value is the index of its symbol in OPS, so the two lists must stay in
     * the same order.
     */
    int ADD=0, SUBTRACT=1, MULTIPLY=2, DIVIDE=3, POWER=4;

    /**
     * Operators and operands waiting during translation. Each entry carries the parenthesis group
     * it was read in.
     */
    Stack<OPelement> ops = new Stack<OPelement>();
    Stack<DATAelement> data = new Stack<DATAelement>();
    LimitedPrintStream screen = new LimitedPrintStream(System.out);

    public static JarFile jar;

    String[] OPS = { "+", "-", "*", "/", "^" };
    int group=0;
    public Vector<String> tokens = new Vector<String>();

    /**
     * Output in RPN order, numbers and operators alike. Each is tagged with its group so the
     * reordering passes only compare elements at the same nesting.
     */
    Vector<RPNelement> RPNformula = new Vector<RPNelement>();
    boolean debug=false;
    public double value=0;
    /**
     * The passed vector is the one filled back. After translation it is cleared and refilled with
     * "{", the RPN tokens and "]". The input must already have a bracket token at each end, since
     * translation skips the first and last tokens.
     */
    public RPN(Vector<String> tokens) throws Exception
    {
        this.tokens = tokens;

        // Translation emits operators strictly left to right. Precedence is only applied by the
        // reordering step, so it must run after this.
        translateToRPN();
        applyOrderOfOperations();
        if( debug ) printRPNformula();

	if( debug ) System.out.println("\n Creating the tokens to pass back");
        // this.tokens is the caller's vector, so this clear replaces the caller's input.
        tokens.clear();
	tokens.add("{");
        for( int iR=0; iR<RPNformula.size(); iR++ )
        {
	    RPNelement aelement = RPNformula.get(iR);
            if( debug ) screen.ffln(" @ssssssssss   @ii  ", aelement.value,  aelement.group  );
            tokens.add( aelement.value );
        }
	tokens.add("]");
    }

    /**
     * Evaluates RPNformula on a fixed 20-slot stack, so more than 20 waiting operands overflow it.
     * The result is left in the bottom slot. Example: 2 3 4 * + gives 2,3,4, then 2,12, then 14.
     */
    double evaluateRPN()
    {
        int iStack=0;
        double[] stack = new double[20];

        for( int iR=0; iR<RPNformula.size(); iR++ )
        {
            RPNelement aelement = RPNformula.get(iR);

            if( aelement.value.compareTo("+") == 0 )
            {
                // The deeper slot is the left operand, which matters for "-", "/" and "^": 8 2 /
                // gives 4.
                double n1 = stack[iStack-2], n2 = stack[iStack-1];
                stack[iStack-2] = n1+n2;
                iStack--;
            }
            else if( aelement.value.compareTo("-") == 0 )
            {
                double n1 = stack[iStack-2], n2 = stack[iStack-1];
                stack[iStack-2] = n1-n2;
                iStack--;
            }
            else if( aelement.value.compareTo("*") == 0 )
            {
                double n1 = stack[iStack-2], n2 = stack[iStack-1];
                stack[iStack-2] = n1*n2;
                iStack--;
            }
            else if( aelement.value.compareTo("/") == 0 )
            {
                double n1 = stack[iStack-2], n2 = stack[iStack-1];
                stack[iStack-2] = n1/n2;
                iStack--;
            }
            else if( aelement.value.compareTo("^") == 0 )
            {
                double n1 = stack[iStack-2], n2 = stack[iStack-1];
                stack[iStack-2] = Math.pow(n1,n2);
                iStack--;
            }
            else  // Not an operator
            {
                // Anything that is not one of the five operators must parse as a double, or
                // NumberFormatException is thrown.
                stack[iStack++] = Double.parseDouble( aelement.value );
            }
        }

        return stack[0];
    }


    /**
     * Same stack evaluation, read straight from tokens, between the "{" and "]" the constructor
     * puts around them. Every token other than the five operators must parse as a double.
     */
    double evaluateTokens()
    {
        int iStack=0;
        double[] stack = new double[20];

        for( int iT=1; iT<tokens.size()-1; iT++ )  // Inside the enclosing brackets
        {
        	String token = tokens.get(iT);

        if( token.compareTo("+") == 0 )
        {
            double n1 = stack[iStack-2], n2 = stack[iStack-1];
            stack[iStack-2] = n1+n2;
            iStack--;
        }
        else if( token.compareTo("-") == 0 )
        {
            double n1 = stack[iStack-2], n2 = stack[iStack-1];
            stack[iStack-2] = n1-n2;
            iStack--;
        }
        else if( token.compareTo("*") == 0 )
        {
            double n1 = stack[iStack-2], n2 = stack[iStack-1];
            stack[iStack-2] = n1*n2;
            iStack--;
        }
        else if( token.compareTo("/") == 0 )
        {
            double n1 = stack[iStack-2], n2 = stack[iStack-1];
            stack[iStack-2] = n1/n2;
            iStack--;
        }
        else if( token.compareTo("^") == 0 )
        {
            double n1 = stack[iStack-2], n2 = stack[iStack-1];
            stack[iStack-2] = Math.pow(n1,n2);
            iStack--;
        }
        else  // Not an operator
        {
            stack[iStack++] = Double.parseDouble( token );
        }
        }

        return stack[0];
    }

    /**
     * Same group-tracking pass as translateToRPN, over the tokens inside the enclosing brackets.
     * perform() only leaves the left operand as a placeholder, so the value returned is that of
     * the tokens, from evaluateTokens.
     */
    double evaluate() throws Exception
    {
        int ng=0;
        int[] parentGroup = new int[30];
        int group=0;

        for( int i=1; i<tokens.size()-1; i++ )  // The first and last tokens are the enclosing brackets
        {
            String token = tokens.get(i);

            if( this.debug) System.out.println("\n Dealing with token: <"+token+">");

            if( token.compareTo("(") == 0 )
            {
                parentGroup[ng+1]=group;  // Keep track of the dominant group for this one
                ng++;
                group = ng;
            }
            else if( token.compareTo(")") == 0 )
            {
                group = parentGroup[group];  // Pop the stack
                DATAelement data = this.data.lastElement();  // For each variable in this group
                data.group = parentGroup[data.group];  // Now in the enclosing group
                check();  // Double check with all of the operators
            }
            else if( token.compareTo("+") == 0 || token.compareTo("+") == 0 ||
                     token.compareTo("-") == 0 || token.compareTo("*") == 0 ||
                     token.compareTo("/") == 0 || token.compareTo("^") == 0  )
            {
                ops.push( new OPelement( token, group ) );
                check();
            }
            else // Not '(', ')', or an operator
            {
                this.data.push( new DATAelement( token, group ) );
                RPNformula.add( new RPNelement( token, group ) );
                check();
            }
            printStacks();
        }

        DATAelement data = this.data.pop();
        if( debug )
            if( data.group != 0 ) screen.ffln("  STRANGE. Did not end up at level 0");

        if( debug ) printRPNformula();

        return evaluateTokens();
    }

    /**
     * Operands go to RPNformula as they are read. Each operator waits on ops until both its
     * operands are complete in its own group, then it is appended. Precedence is ignored here: 2 +
     * 3 * 4 yields 2 3 + 4 *.
     */
    void translateToRPN() throws Exception
    {
        int ng=0;
        // Indexed by group number. Numbers are never reused, so at most 29 "(" may appear in the
        // whole formula, not only in nested depth.
        int[] parentGroup = new int[30];
        int group=0;

        // The first and last tokens are the enclosing brackets
        for( int iT=1; iT<tokens.size()-1; iT++ )
        {
            String token = tokens.get(iT);

            if( this.debug) System.out.println("\n Dealing with token: <"+token+">");

            if( token.compareTo("(") == 0 )
            {
                // ng counts every group ever opened, so each parenthesised part gets its own
                // number.
                parentGroup[ng+1]=group;  // Keep track of the dominant group for this one
                ng++;
                group = ng;
            }
            else if( token.compareTo(")") == 0 )
            {
                // The operand left on top stands for the whole group's value. Lifting it to the
                // enclosing group lets a waiting outer operator take it. Example: in 4*(2+3) the
                // "2" entry moves from group 1 to 0, so * fires, giving 4 2 3 + *.
                group = parentGroup[group];  // Pop the stack
                DATAelement data = this.data.lastElement();  // For each variable in this group
                data.group = parentGroup[data.group];  // Now in the enclosing group
                check();  // Double check with all of the operators
            }
            else if( token.compareTo("+") == 0 || token.compareTo("+") == 0 ||
                     token.compareTo("-") == 0 || token.compareTo("*") == 0 ||
                     token.compareTo("/") == 0 || token.compareTo("^") == 0  )
            {
                ops.push( new OPelement( token, group ) );
                check();
            }
            else // Not '(', ')', or an operator
            {
                this.data.push( new DATAelement( token, group ) );
                RPNformula.add( new RPNelement( token, group ) );
                check();
            }
            if( debug ) printStacks();
            if( debug ) printRPNformula();
        }

        // With balanced parentheses, the single remaining entry is at group 0.
        DATAelement data = this.data.pop();
        if( debug )
            if( data.group != 0 ) screen.ffln("  STRANGE. Did not end up at level 0");
        if( !ops.isEmpty() ) throw new Exception("ERROR: Operator <" + OPS[ops.peek().op] + "> is missing a value");

        if( debug ) printRPNformula();
    }

    /**
     * Lists the data and ops stacks side by side. Nothing prints unless debug is set.
     */
    void printStacks() throws Exception
    {
        int max = Math.max( data.size(), ops.size() );
        OPelement pelement;  DATAelement aelement;
        if( this.debug ) screen.ffln(" Current stack, group is "+ group );
        for( int i=0; i<max; i++ )
        {
            if( i > ops.size() - 1 )
            {
                aelement = data.get(i);
               if( this.debug ) screen.ffln(" "+ aelement.value +" "+ aelement.group );
            }
            else if( i > data.size()-1 )
            {
                pelement = ops.get(i);
               if( this.debug ) screen.ffln("                        "+ OPS[pelement.op] +" "+ pelement.group );
            }
            else
            {
                aelement = data.get(i);
                pelement = ops.get(i);
               if( this.debug ) screen.ffln(" "+ aelement.value +" "+ aelement.group +" "+
                        OPS[pelement.op] +" "+ pelement.group );
            }
        }
     }


    /**
     * An operator fires only when its operands are in the group it was read in. numberNeeded is
     * always 2.
     */
    class OPelement
    {
        int op;
        int group;
        int numberNeeded;

        OPelement( String token, int group ) throws Exception
        {
            this.group = group;
            if( token.compareTo("+") == 0 ){ op = ADD; numberNeeded=2; }
            else if( token.compareTo("-") == 0 ){ op = SUBTRACT; numberNeeded=2;}
            else if( token.compareTo("*") == 0 ){ op = MULTIPLY; numberNeeded=2;}
            else if( token.compareTo("/") == 0 ){ op = DIVIDE;  numberNeeded=2;}
            else if( token.compareTo("^") == 0 ){ op = POWER; numberNeeded=2;}
            else
                throw new Exception("ERROR: Do not recognize operation <" + token + ">");
        }
        /**
         * Pops whatever is on top of ops, so it may only be called on the top operator. Only one
         * operand is popped: the left operand's entry stays as the placeholder for the result, so
         * each operation shrinks data by one.
         */
        void perform()
        {
            String x = data.pop().value;
            ops.pop();
            if( op==ADD )
                RPNformula.add( new RPNelement( "+", group ) );
            else if( op == SUBTRACT )
                RPNformula.add( new RPNelement( "-", group ) );
            else if( op == MULTIPLY )
                RPNformula.add( new RPNelement( "*", group ) );
            else if( op == DIVIDE )
                RPNformula.add( new RPNelement( "/", group ) );
            else if( op == POWER )
                RPNformula.add( new RPNelement( "^", group ) );
        }

    }
    class DATAelement
    {
        String value;
        int group;

        DATAelement( String value, int group )
        {
            this.group = group;
            this.value = value;
        }
    }

    /**
     * Repeatedly fires the top operator while its two operands are the top data entries and share
     * its group. It stops at the first operator that can't fire, and everything beneath it keeps
     * waiting.
     */
    void check()
    {
        OPelement pelement;
        while( ops.size() >= 1 )
        {
            pelement = ops.lastElement();
            if( data.size() < pelement.numberNeeded )
            {
                break;
            }

            // A group mismatch means an operand is still inside an unfinished parenthesis.
            for( int i=0; i<pelement.numberNeeded; i++ )  // Have to get to just within the top of the pile
                if( data.get( data.size()-1-i ).group != pelement.group )
                {
                    return;
                }

            pelement.perform();
        }
    }

    class RPNelement
    {
        String value;
        int group;
        RPNelement( String value, int group )
        {
            this.value = new String( value );
            this.group = group;
        }
    }

    /**
     * Two passes over the left-to-right RPN. The first moves each * or / behind a later ^ of its
     * group, unless a +, -, * or / of that group comes first. The second moves each + or - behind
     * a later *, / or ^ of its group, unless a + or - of that group comes first. Example: 2 3 + 4 *
     * becomes 2 3 4 * +.
     */
    void applyOrderOfOperations()
    {
        if( debug) screen.ffln("*******************\n\nIn applyOrderOfOperations\n");

        // Go left to right
        //    If we see a * or a /
        //       Check the rest and get right after the last ^ that has the same group (scan backwards to find exponent at same group)
        //       If there isn't one not before a + with the same group
        //          then shift * or / to end, moving all after it down at the same group (might be lower negative group too)

if( debug) screen.ffln(" Original formula is:");
if( debug) printRPNformula();
if( debug) screen.ffln("\n END OF FORMULA");

        // The last element is skipped because nothing follows it to pass.
        for( int i=0; i<RPNformula.size()-1; i++ )
        {
            RPNelement element = RPNformula.get(i);
            if( element.value.startsWith("*") || element.value.startsWith("/") )
            {
                for( int j=i+1; j<RPNformula.size(); j++ )
                {
                    RPNelement jElement = RPNformula.get(j);
                    if( jElement.group == element.group )  // Have to worry about groups first, only same level
                    {
                        if( jElement.value.startsWith("^") )  // Exponent takes precedence
                        {
                            // After remove(i), later elements shift down one, so add(j, ...) lands
                            // just after the element that was at j.
                            RPNformula.remove(i);
                            RPNformula.add( j, element );
                            if( debug ) screen.ffln(" Moving "+ i +" after "+ j );
                            if( debug) printRPNformula();
                            // Re-examines the element that slid into slot i.
                            i--;
                            break;
                        }
                        else if( jElement.value.startsWith("+") || jElement.value.startsWith("-") ||
                                 jElement.value.startsWith("*") || jElement.value.startsWith("/") )
                        {
                            break;  // Can't go past lower or equal operator
                        }
                    }
                }
            }
        }

        for( int i=0; i<RPNformula.size()-1; i++ )
        {
           RPNelement element = RPNformula.get(i);
           if( element.value.startsWith("+") ||  element.value.startsWith("-") )
           {
               for( int j=i+1; j<RPNformula.size(); j++ )
               {
                   RPNelement jElement = RPNformula.get(j);
                   if( jElement.group == element.group )
                   {
                       if( jElement.value.startsWith("*") || jElement.value.startsWith("/") ||
                            jElement.value.startsWith("^") )  // Higher precedence operators come first
                       {
                           RPNformula.remove(i);
                           RPNformula.add( j, element );
                           if( debug ) screen.ffln(" Moving "+ i +" after "+ j );
                           if( debug) printRPNformula();
                           i--;
                           break;
                       }
                       else if( jElement.value.startsWith("+") || jElement.value.startsWith("-") )
                       {
                           break;  // Can't go past equal operator
                       }
                   }
               }
           }
        }
    }

    void printRPNformula()
    {
        screen.ffln("********\n\nRPN formula:");
        for( int i=0; i<RPNformula.size(); i++ )
        {
            RPNelement aelement = RPNformula.get(i);
            screen.ffln(" @ssssssssss   @ii  ", aelement.value,  aelement.group  );
        }
    }

}
