/**
 * The program that the tests and the README's example stop at a breakpoint and evaluate against.
 * They stop at the lines marked below, so keep those lines where they are.
 */
public class Target implements Runnable {
    
    static int count = 7;
    String name;
    int[] numbers = {1, 2, 3};
    Target next;
    
    public Target (String name) {
        this.name = name;
    }
    
    public Target (Object name) {
        this.name = "object";
    }
    
    public Target (int size) {
        throw new IllegalArgumentException ();
    }
    
    String pick (int i) { return "int"; }
    String pick (long l) { return "long"; }
    String pick (Object o) { return "Object"; }
    String pick (String s) { return "String"; }
    String pick (Runnable r) { return "Runnable"; }
    static int twice (int i) { return 2 * i; }
    void fail () { throw new UnsupportedOperationException (); }
    public void run () {}
    public String toString () { return "Target " + name; }
    
    void stop () {
        int local = 42;
        String text = "text";
        next = new Target ("next");
    } // line 38: the tests and the README's example stop here, in an instance method
    
    public static void main (String[] args) {
        Target target = new Target ("target");
        target.stop ();
    } // line 43: the tests stop here, in a static method
}
