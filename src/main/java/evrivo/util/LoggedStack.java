/*
 * A raw Stack that, when built with log set to true, prints each push, pop and peek to standard
 * output along with the stack contents after the call.
 */
package evrivo.util;

import java.util.ListIterator;
import java.util.Stack;

public class LoggedStack extends Stack {

	private boolean log;
	
	public LoggedStack(boolean log) {
		super();
		this.log = log;
	}

	/**
	 * Returns the pushed object itself, as Stack.push does.
	 */
	public Object push(Object o) {
		super.push(o);
		if(this.log){
			System.out.println("LoggedStack :: push -> "+o);
			System.out.println("LoggedStack :: push -> Current Stack = "+this.toString());
		}
		return o;
	}

	public Object pop() {
		// Stack.pop would call the overridden peek and log it, so the top is read and removed here.
		Object o = super.peek();
		removeElementAt(size() - 1);
		if(this.log){
			System.out.println("LoggedStack :: pop -> "+o);
			System.out.println("LoggedStack :: pop -> Current Stack = "+this.toString());
		}
		return o;
	}

	public Object peek() {
		Object o = super.peek();
		if(this.log){
			System.out.println("LoggedStack :: peek -> "+o);
			System.out.println("LoggedStack :: peek -> Current Stack = "+this.toString());
		}
		return o;
	}

	/**
	 * Lists the elements from bottom to top, separated by "|", so pushing a and then b gives
	 * [a|b].
	 */
	public String toString() {
		String answer = "[";
		ListIterator iterator = this.listIterator();
		
		while(iterator.hasNext()) {
			answer += iterator.next();
			if (iterator.hasNext()){
				answer += "|";
			}
		}
		
		answer += "]";
		
		return answer;
	}
}
