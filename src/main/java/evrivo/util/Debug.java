/*
 * Prints a parse tree node's description, its class chain up to Object, its direct superclass and
 * all its public methods, inherited ones included, between marker lines on standard output.
 */
package evrivo.util;

import java.lang.reflect.Method;

import lmf.formula.csp.node.Node;

public class Debug
{

    public static void printInfo(Node node)
    {
        System.out.println("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
        System.out.println("Node = " + node);
        System.out.println("Class = " + node.getClass().getName());
        System.out.println("Hierarchy...");
        Class c = node.getClass();
        // Stops at Object by name, and Object is printed separately after the loop.
        while (!c.getName().equals("java.lang.Object")) {
            System.out.println(c);
            c = c.getSuperclass();
        }
        System.out.println("java.lang.Object");

        /* Print the superClass object */
        System.out.println("Parent = " + node.getClass().getSuperclass());
        System.out.println("Methods...");

        Method[] methods = node.getClass().getMethods();
        for (int i = 0; i < methods.length; i++) {
            System.out.println(methods[i]);
        }
        System.out.println("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
    }

}
