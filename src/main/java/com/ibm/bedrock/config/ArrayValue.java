/*
 * A configuration Value that is also a List, forwarding its list operations to a private
 * LinkedList while keeping the mustUnderstand flag from Value. Elements must themselves be Values,
 * so arrays can nest simple, struct or further array values. Iterators, sublists and toString come
 * straight from the backing list, so a change made through an iterator or sublist changes this
 * array.
 */
package com.ibm.bedrock.config;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class ArrayValue<E extends Value> extends Value implements List<E> {

    /**
     * A LinkedList makes get, set and indexed add walk the nodes, so indexed access grows slower
     * with size, while iteration stays cheap.
     */
    private List<E> mValues =
        new LinkedList<E>();
    
    public ArrayValue() {
    	super();
    }

    public ArrayValue(boolean mustUnderstand) {
    	super(mustUnderstand);
    }
    
    public int size() {
    	return mValues.size();
    };
    
    public E get(int index) {
    	return mValues.get(index);
    }
    
    public E remove(int index) {
    	return mValues.remove(index);
    }
    
    public void add(int index, E element) {
    	mValues.add(index, element);
    }

	public void clear() {
		mValues.clear();
	}

	public boolean contains(Object object) {
		return mValues.contains(object);
	}

	public int indexOf(Object object) {
		return mValues.indexOf(object);
	}

	public boolean isEmpty() {
		return mValues.isEmpty();
	}

	public Iterator<E> iterator() {
		return mValues.iterator();
	}

	public int lastIndexOf(Object object) {
		return mValues.lastIndexOf(object);
	}

	public ListIterator<E> listIterator() {
		return mValues.listIterator();
	}

	public ListIterator<E> listIterator(int location) {
		return mValues.listIterator(location);
	}

	public boolean remove(Object object) {
		return mValues.remove(object);
	}

	public E set(int location, E object) {
		return mValues.set(location, object);
	}

	/**
	 * The returned view shares storage with this array, and a structural change made directly to
	 * the array afterwards invalidates the view.
	 */
	public List<E> subList(int start, int end) {
		return mValues.subList(start, end);
	}

	public Object[] toArray() {
		return mValues.toArray();
	}

	public boolean add(E object) {
		return mValues.add(object);
	}

	public boolean addAll(int location, Collection<? extends E> collection) {
		return mValues.addAll(location, collection);
	}

	public boolean addAll(Collection<? extends E> collection) {
		return mValues.addAll(collection);
	}

	public boolean containsAll(Collection<?> collection) {
		return mValues.containsAll(collection);
	}

	public boolean removeAll(Collection<?> collection) {
		return mValues.removeAll(collection);
	}

	public boolean retainAll(Collection<?> collection) {
		return mValues.retainAll(collection);
	}

	public <T> T[] toArray(T[] array) {
		return mValues.toArray(array);
	}
	
    /**
     * Prints the elements in list form, e.g. [a, b] for two SimpleValues holding a and b, since
     * SimpleValue.toString returns its raw text.
     */
    public String toString() {
        
        return mValues.toString();
    }
}
