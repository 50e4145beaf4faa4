// Stand-in for the B4J runtime, which no registry serves: the base of class modules (pages, classes).
package anywheresoftware.b4a;

public interface B4AClass {
    class ImplB4AClass implements B4AClass {
        public BA ba;
    }
}
