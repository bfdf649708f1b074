/*
 * Reads an infix arithmetic string, puts it into reverse Polish order and evaluates that order.
 * translateToRPN walks the tokens with an operand stack and an operator stack, and gives every
 * parenthesised span its own group number. check() fires the top operator once two operands of its
 * group sit on top of data, and perform() appends that operator to RPNformula. Firing goes
 * strictly left to right, so applyOrderOfOperations then reorders RPNformula within each group so
 * that ^ comes before * and /, and those come before + and -. The constructor runs these steps in
 * that order and leaves the RPN sequence in tokens, which evaluateTokens computes.
 */
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.JarFile;

public class ReversePolish {
    /**
     * Operator codes stored in OPelement.op; each code is also the index of its symbol in OPS, so
     * the two must stay in the same order.
     */
    int ADD = 0;
    int SUBTRACT = 1;
    int MULTIPLY = 2;
    int DIVIDE = 3;
    int POWER = 4;
    /**
     * An operator stays here until check() finds its two operands at the top of data in its own
     * group.
     */
    Stack<OPelement> ops = new Stack<>();
    /**
     * Holds operand tokens and, after perform(), intermediate results as strings, each tagged with
     * its current group.
     */
    Stack<DATAelement> data = new Stack<>();
    LimitedPrintStream screen = new LimitedPrintStream(System.out);
    public static JarFile jar;
    /**
     * Symbol for each operator code, read through OPelement.op when printing stacks and building
     * error messages.
     */
    String[] OPS = new String[]{"+", "-", "*", "/", "^"};

    int group = 0;

    /**
     * Holds the infix tokens while translateToRPN runs; the constructor then replaces them with
     * the reordered RPN symbols that evaluateTokens reads.
     */
    public Vector<String> tokens = new Vector<>();

    /**
     * Operands are appended as they are read and operators as perform() fires them;
     * applyOrderOfOperations later moves operators inside it.
     */
    Vector<RPNelement> RPNformula = new Vector<RPNelement>();

    boolean debug = true;

    public double value = 0D;

    public static void main(String[] args) {

        try {
            // With no argument, args[0] throws ArrayIndexOutOfBoundsException, which the catch
            // below prints like any parse or evaluation error.
            ReversePolish r = new ReversePolish(args[0]);
            System.out.println("\n\n***** Okay. Now evaluate");
            double tot = r.evaluateTokens();
            System.out.println("   Got: "+tot);
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }

    }

    public ReversePolish (String p) throws Exception {
        if (debug) System.out.println("Got into constructor with <"+p+">");
        // Returning delimiters makes each operator and parenthesis its own token; spaces come back
        // too and are dropped by the trim and length check. i counts every token, so "2 + 3"
        // prints as tokens 1, 3 and 5.
        StringTokenizer st = new StringTokenizer(p,"()+-*/^ ", true);
        int i=1;
        while (st.hasMoreTokens()) {
            String tok = st.nextToken().trim();
            if (tok.length() > 0) {
                tokens.add(tok);
                if (debug) System.out.println(" Token "+i+": <"+tok+">");
            }
            ++i;
        }
        // The reordering works on RPNformula, which only translateToRPN fills, so the order
        // matters; tokens is then reused for the final RPN symbols.
        translateToRPN();
        applyOrderOfOperations();
        tokens.clear();
        for (i=0; i<RPNformula.size(); ++i) {
            RPNelement r = RPNformula.get(i);

            screen.ffln(" @ssssssssss   @ii  ", r.value, r.group);

            tokens.add(r.value);
        }

    }

    /**
     * Runs RPNformula on a stack kept in a 20-slot array, rn being the number of values on it. For
     * 2 3 4 * +: after the numbers rn is 3, * leaves 12 at index 1 with rn 2, and + leaves 14 at
     * index 0. An operator with fewer than two values makes rn-2 negative and throws; more than 20
     * pending values overflow the array; an empty formula returns 0.0.
     */
    double evaluateRPN () {
        double[] result = new double[20];
        int rn = 0;
        for (int i=0; i<RPNformula.size(); ++i) {
            RPNelement r = RPNformula.get(i);

            if (r.value.compareTo("+") == 0) {
                double left  = result[rn-2];
                double right = result[rn-1];
                --rn;
                result[rn-1] = left + right;

            } else if (r.value.compareTo("-") == 0) {
                double left  = result[rn-2];
                double right = result[rn-1];
                --rn;
                result[rn-1] = left - right;

            } else if (r.value.compareTo("*") == 0) {
                double left  = result[rn-2];
                double right = result[rn-1];
                --rn;
                result[rn-1] = left * right;

            } else if (r.value.compareTo("/") == 0) {
                double left  = result[rn-2];
                double right = result[rn-1];
                --rn;
                result[rn-1] = left / right;

            } else if (r.value.compareTo("^") == 0) {
                double left  = result[rn-2];
                double right = result[rn-1];
                --rn;
                result[rn-1] = Math.pow(left, right);

            } else {
                // Anything other than the five operator symbols must parse as a double, or
                // NumberFormatException propagates.
                result[rn] = Double.parseDouble(r.value);
                rn += 1;
            }
        }

        // Only the bottom slot is returned, so values left above it by a formula short of
        // operators are ignored.
        return result[0];
    }

    /**
     * Same stack machine as evaluateRPN, but over tokens, which the constructor has refilled with
     * the reordered RPN symbols.
     */
    double evaluateTokens () {
        double[] result = new double[20];
        int rn = 0;
        for (int i=0; i<tokens.size(); ++i) {
            String token = tokens.get(i);

            if (token.compareTo("+") == 0) {
                double left  = result[rn-2];
                double right = result[rn-1];
                --rn;
                result[rn-1] = left + right;

            } else if (token.compareTo("-") == 0) {
                double left  = result[rn-2];
                double right = result[rn-1];
                --rn;
                result[rn-1] = left - right;

            } else if (token.compareTo("*") == 0) {
                double left  = result[rn-2];
                double right = result[rn-1];
                --rn;
                result[rn-1] = left * right;

            } else if (token.compareTo("/") == 0) {
                double left  = result[rn-2];
                double right = result[rn-1];
                --rn;
                result[rn-1] = left / right;

            } else if (token.compareTo("^") == 0) {
                double left  = result[rn-2];
                double right = result[rn-1];
                --rn;
                result[rn-1] = Math.pow(left, right);

            } else {
                result[rn] = Double.parseDouble(token);
                rn += 1;
            }
        }

        return result[0];
    }

    /**
     * Scans tokens the same way as translateToRPN and returns the value perform() leaves on data,
     * which is computed left to right within each group, before any precedence reordering.
     */
    double evaluate () throws Exception {
        int[] groupLevel = new int[30];
        int depth = 0;

        int group = 0;
        OPelement p;

        for (int i=0; i<tokens.size(); ++i) {
            String token = tokens.get(i);
            if (debug) System.out.println("\n Dealing with token: <"+token+">");

            if (token.compareTo("(") == 0) {
                // Increase the level, save the old level #
                groupLevel[depth+1] = group;
                ++depth;
                group = depth;

            } else if (token.compareTo(")") == 0) {
                group = groupLevel[group];
                // change the level of the latest data element
                DATAelement end = data.lastElement();
                end.group = groupLevel[end.group];
                check();

            } else if ((token.compareTo("+") == 0) ||
                       (token.compareTo("+") == 0) ||
                       (token.compareTo("-") == 0) ||
                       (token.compareTo("*") == 0) ||
                       (token.compareTo("/") == 0) ||
                       (token.compareTo("^") == 0)) {
                p = new OPelement( token, group );
                ops.push( p );
                check();

            } else {
                data.push(new DATAelement(token, group));
                RPNformula.add( new RPNelement(token, group));
                check();
            }
            printStacks();
        }
        // Pull the answer from the data stack
        DATAelement d = data.pop();
        if (d.group != 0)  screen.ffln("  STRANGE. Did not end up at level 0");

        printRPNformula();
        // The string is either the raw token, when no operator fired, or a double formatted by
        // perform().
        return Double.parseDouble(d.value);
    }

    /**
     * Simulates the calculation to record its RPN order. For 2+3*4, check() fires + as soon as 3
     * arrives, so RPNformula becomes 2 3 + 4 *, in plain left-to-right order;
     * applyOrderOfOperations fixes precedence afterwards.
     */
    void translateToRPN () throws Exception {
        int[] groupLevel = new int[30];
        int depth = 0;

        int group = 0;
        OPelement p;

        for (int i=0; i<tokens.size(); ++i) {
            String token = tokens.get(i);
            if (debug) System.out.println("\n Dealing with token: <"+token+">");

            if (token.compareTo("(") == 0) {
                // Increase the level, save the old level #
                groupLevel[depth+1] = group;
                // depth counts every ( seen and never decreases, so each span gets a new group
                // number, and groupLevel[g] keeps the group that encloses g; more than 29 (
                // overflow the array.
                ++depth;
                group = depth;

            } else if (token.compareTo(")") == 0) {
                // Returns to the enclosing group and lifts the last operand into it, so in (2+3)*4
                // the 5.0 left in group 1 joins group 0 and can meet the * there. With data empty,
                // as in (), lastElement throws NoSuchElementException.
                group = groupLevel[group];
                // change the level of the latest data element
                DATAelement end = data.lastElement();
                end.group = groupLevel[end.group];
                check();

            } else if ((token.compareTo("+") == 0) ||
                       (token.compareTo("+") == 0) ||
                       (token.compareTo("-") == 0) ||
                       (token.compareTo("*") == 0) ||
                       (token.compareTo("/") == 0) ||
                       (token.compareTo("^") == 0)) {
                p = new OPelement( token, group );
                ops.push( p );
                // A minus with only one value before it, as in "-3", never gets two operands, so
                // it stays on ops, and the check after the loop reports it.
                check();

            } else {
                // Operands go into RPNformula at once; operators go in only when perform() fires
                // them.
                data.push(new DATAelement(token, group));
                RPNformula.add(new RPNelement(token, group));
                check();
            }

            printStacks();
            printRPNformula();
        }

        // Pull the answer from the data stack
        DATAelement d = data.pop();
        // An empty token list leaves data empty, so the pop above throws EmptyStackException
        // before these checks.
        if (d.group != 0) screen.ffln("  STRANGE. Did not end up at level 0");
        // A leftover operator never found two operands in its group; the message names its symbol
        // through OPS.
        if (!ops.isEmpty()) throw new Exception("ERROR: Operator <"+OPS[ops.peek().op]+"> is missing a value");

        printRPNformula();
    }

    /**
     * Prints data and ops side by side from the bottom up; row i shows data[i] and ops[i], and
     * once one stack runs out only the other's entry is printed.
     */
    void printStacks () throws Exception {
        int max = Math.max(data.size(), ops.size());
        OPelement p;
        DATAelement d;

        screen.ffln(" Current stack, group is "+group);
        for (int i=0; i < max; ++i) {
            if (i > ops.size()-1) {
                d = data.get(i);
                screen.ffln(" "+d.value+" "+ d.group);
            } else if (i > data.size()-1) {
                p = ops.get(i);
                screen.ffln("                        "+OPS[p.op] + " " +
                          p.group);
            } else {
                d = data.get(i);
                p = ops.get(i);
                screen.ffln(" "+d.value+" "+ d.group + " " + OPS[p.op] +
                          " " + p.group);
            }
        }
    }



    /**
     * An operator waiting on ops, tagged with the group it was read in; numberNeeded is the
     * operand count check() waits for, 2 for every operator built here.
     */
    class OPelement {
        int op;
        int group;
        int numberNeeded;

        OPelement(String o, int theGroup) throws Exception {
            group = theGroup;
            if (o.compareTo("+") == 0) {
                op = ADD;
                numberNeeded = 2;
            } else if (o.compareTo("-") == 0) {
                op = SUBTRACT;
                numberNeeded = 2;

            } else if (o.compareTo("*") == 0) {
                op = MULTIPLY;
                numberNeeded = 2;

            } else if (o.compareTo("/") == 0) {
                op = DIVIDE;
                numberNeeded = 2;

            } else if (o.compareTo("^") == 0) {
                op = POWER;
                numberNeeded = 2;

            } else {
                throw new Exception("ERROR: Do not recognize operation <"+o+">");
            }
        }

        /**
         * Pops the right operand first because it is on top, then the left, and drops the top
         * operator, which check() has just matched to this one. The result goes back on data in
         * this operator's group so the next operator can use it, and the symbol is appended to
         * RPNformula.
         */
        void perform () {
            double r = Double.parseDouble(ReversePolish.this.data.pop().value);
            double l = Double.parseDouble(ReversePolish.this.data.pop().value);
            ReversePolish.this.ops.pop();

            if (op == ADD) {
                String in = (""+(l+r));
                data.push(new DATAelement(in, group));
                RPNformula.add( new RPNelement("+", group));

            } else if (op == SUBTRACT) {
                // l + -r gives the same value as l - r.
                String in = (""+(l+-r));
                data.push(new DATAelement(in, group));
                RPNformula.add( new RPNelement("-", group));

            } else if (op == MULTIPLY) {
                String in = (""+(l*r));
                data.push(new DATAelement(in, group));
                RPNformula.add( new RPNelement("*", group));

            } else if (op == DIVIDE) {
                String in = (""+(l/r));
                data.push(new DATAelement(in, group));
                RPNformula.add( new RPNelement("/", group));

            } else if (op == POWER) {
                String in = (""+(Math.pow(l,r)));
                data.push(new DATAelement(in, group));
                RPNformula.add( new RPNelement("^", group));

            }
        }
    }


    /**
     * An operand or intermediate result with the group it now belongs to; a closing parenthesis
     * moves it to the enclosing group.
     */
    class DATAelement {
        String value;
        int group;

        DATAelement (String d, int theGroup) {
            group = theGroup;
            value = d;
        }
    }

    /**
     * Fires the top operator while its two operands top data and share its group. In 2*(3+4) the 3
     * sits in group 1 and the * in group 0, so the * waits until ) lifts the 7.0 into group 0.
     * Each firing can ready the operator beneath, hence the loop.
     */
    void check () {
        while (ops.size() >= 1) {
            // If this op doesn't have its needed data readily available, return
            OPelement p = ops.lastElement();
            if (data.size() < p.numberNeeded)    return;

            for (int i=0; i < p.numberNeeded; ++i) {
                if (data.get(data.size()-1-i).group != p.group) return;
            }

            //----------------------
            // Everything looks good... perform operation
            //----------------------
            p.perform();
        }
    }



    /**
     * One RPN symbol with the group it came from; the group keeps applyOrderOfOperations from
     * moving operators across parentheses.
     */
    class RPNelement {
        String value;
        int group;

        RPNelement (String s, int theGroup) {
            value = new String(s);
            group = theGroup;
        }
    }


    /**
     * Moves operators only past elements of their own group. Removing at i and inserting at j puts
     * o1 just after the element first found at j; --i rereads the element that slid into i, and
     * the moved operator is examined again when the loop reaches its new place.
     */
    void applyOrderOfOperations () {
        if (debug) screen.ffln("*******************\n\nIn applyOrderOfOperations\n");
        if (debug) screen.ffln(" Original formula is:");
        if (debug) printRPNformula();

        // Order of operations: ^ then * and / then + and -
        // Move each * and / after a later ^ of the same group
        RPNelement o1, o2;
        // The bound skips the last element, which has nothing after it to move past.
        for (int i=0; i < RPNformula.size()-1; ++i) {
            o1 = RPNformula.get(i);
            // The scan stops at the first +, -, * or / of the same group, so a ^ beyond it does not
            // pull this operator along (in 2/3*4^2 only the * moves).
            if ((o1.value.startsWith("*")) || (o1.value.startsWith("/"))) {
                // Work forward within the same group; stop at a +, -, * or /
                for (int j=i+1; j < RPNformula.size(); ++j) {
                    o2 = RPNformula.get(j);
                    if (o2.group == o1.group) {
                        if (o2.value.startsWith("^")) {
                            RPNformula.remove(i);
                            RPNformula.add(j,o1);
                            if (debug) screen.ffln(" Moving "+i+" after "+j);
                            if (debug) printRPNformula();
                            --i;
                            break;
                        } else if ((o2.value.startsWith("+")) || (o2.value.startsWith("-")) ||
                                   (o2.value.startsWith("*")) || (o2.value.startsWith("/"))) {
                            break;
                        }
                    }
                }
            }
        }


        // Move each + and - after a later *, / or ^ of the same group; stop at a + or -
        for (int i=0; i < RPNformula.size()-1; ++i) {
            o1 = RPNformula.get(i);
            // For 2+3*4^2, recorded as 2 3 + 4 * 2 ^ and made 2 3 + 4 2 ^ * by the first loop, the
            // + first hops after the ^ (2 3 4 2 ^ + *), then, reached again, after the * (2 3 4 2
            // ^ * +), which evaluates to 50.
            if ((o1.value.startsWith("+")) || (o1.value.startsWith("-"))) {
                for (int j=i+1; j < RPNformula.size(); ++j) {
                    o2 = RPNformula.get(j);
                    if (o2.group == o1.group) {
                        if ((o2.value.startsWith("*")) || (o2.value.startsWith("/")) || (o2.value.startsWith("^"))) {
                            RPNformula.remove(i);
                            RPNformula.add(j,o1);
                            if (debug) screen.ffln(" Moving "+i+" after "+j);
                            if (debug) printRPNformula();
                            --i;
                            break;
                        } else if ((o2.value.startsWith("+")) || (o2.value.startsWith("-"))) {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes each RPN symbol with its group through screen, one per line.
     */
    void printRPNformula () {
        screen.ffln("********\n\nRPN formula:");
        for (int i=0; i<RPNformula.size(); ++i) {
            RPNelement r = RPNformula.get(i);
            screen.ffln(" @ssssssssss   @ii  ", r.value, r.group);
        }
    }
}
