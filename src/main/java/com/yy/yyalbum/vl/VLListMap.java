/*
 * Keeps key order with a doubly linked list of nodes that a HashMap indexes by key, so lookup and
 * unlinking need no list walk. Every add goes through newNode, which first unlinks any node
 * already holding the key; the add methods then link the new node at their end. remove unlinks a
 * node from both the map and the list, fixing head or tail when it sat at an end.
 */
package com.yy.yyalbum.vl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Map whose entries keep an order, added at either end. A key appears once: adding it again moves
 * it. Not synchronized; callers lock.
 */
public class VLListMap<K, V> {
	private static class Node<K, V> {
		K key;
		V value;
		Node<K, V> prev;
		Node<K, V> next;
	}

	private final HashMap<K, Node<K, V>> mMap = new HashMap<K, Node<K, V>>();
	private Node<K, V> mHead;
	private Node<K, V> mTail;

	public void addTail(K key, V value) {
		Node<K, V> node = newNode(key, value);
		node.prev = mTail;
		if (mTail != null) mTail.next = node;
		else mHead = node;
		mTail = node;
	}

	public void addHead(K key, V value) {
		Node<K, V> node = newNode(key, value);
		node.next = mHead;
		if (mHead != null) mHead.prev = node;
		else mTail = node;
		mHead = node;
	}

	public V get(K key) {
		Node<K, V> node = mMap.get(key);
		return node == null ? null : node.value;
	}

	public V remove(K key) {
		Node<K, V> node = mMap.remove(key);
		if (node == null) return null;
		if (node.prev != null) node.prev.next = node.next;
		else mHead = node.next;
		if (node.next != null) node.next.prev = node.prev;
		else mTail = node.prev;
		return node.value;
	}

	public V removeHead() {
		// With a null head the list is empty, so this returns null without touching the map.
		return mHead == null ? null : remove(mHead.key);
	}

	/**
	 * Head to tail.
	 */
	public Iterator<V> values() {
		return new Iterator<V>() {
			private Node<K, V> mNext = mHead;

			@Override
			public boolean hasNext() {
				return mNext != null;
			}

			@Override
			public V next() {
				if (mNext == null) throw new NoSuchElementException();
				V value = mNext.value;
				mNext = mNext.next;
				return value;
			}
		};
	}

	public void clear() {
		mMap.clear();
		mHead = null;
		mTail = null;
	}

	private Node<K, V> newNode(K key, V value) {
		// Dropping the old node keeps the key at one position: addTail(a), addTail(b), addTail(a)
		// leaves b then a.
		remove(key);
		Node<K, V> node = new Node<K, V>();
		node.key = key;
		node.value = value;
		mMap.put(key, node);
		return node;
	}
}
