/*
 * Keeps one shared set of named stacks of Intents, reached through getInstance. Callers push, peek
 * and pop Intents on a stack chosen by a string ID, and can drop one stack or all of them.
 */
package com.pelverex.cn;

import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

class NavigationController {

	private static NavigationController navigationController;
	ArrayList<ArrayList<Intent>> root = new ArrayList<ArrayList<Intent>>();
	HashMap<String, Stack<Intent>> rootMap = new HashMap<String, Stack<Intent>>();

	private NavigationController(){	}

	/**
	 * Synchronized, so concurrent first calls still create a single instance.
	 */
	public static synchronized NavigationController getInstance(){
		if (navigationController==null){
			navigationController = new NavigationController();
		}  
		return navigationController;
	}

	/**
	 * Refuses cloning, so no second controller can be made by copying.
	 */
	@Override public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException(); 
	}

	/**
	 * Creates and registers an empty stack on first use, so push, pop and peek never see a missing
	 * ID.
	 */
	public Stack<Intent> getStack(String stackID) {
		Stack<Intent> s = rootMap.get(stackID);
		if (s==null) {
			s = new Stack<Intent>();
			rootMap.put(stackID, s);
		}
		return s;
	}

	public void removeStack(String stackID) {
		rootMap.remove(stackID);
	}

	public void push(String stackID,Intent intent) { getStack(stackID).push(intent); }
	/**
	 * pop and peek go through java.util.Stack, which throws EmptyStackException when the stack is
	 * empty; check empty first.
	 */
	public void pop(String stackID) { getStack(stackID).pop(); }
	public Intent peek(String stackID) { return getStack(stackID).peek(); }
	/**
	 * Unlike getStack, this does not create a stack: an unknown ID simply counts as empty.
	 */
	public boolean empty(String stackID) {
		Stack<Intent> s = rootMap.get(stackID);
		return (s==null)?true:s.empty();
	}
	public void clear() { rootMap.clear(); }

}
