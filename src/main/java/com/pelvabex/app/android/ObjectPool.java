package com.pelvabex.app.android;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Keeps a queue of reusable objects prefilled with size instances from the factory; when the queue
 * is empty, acquire makes a new object instead of waiting.
 */
public class ObjectPool<T> {

	private BlockingQueue<T> objects;
	
	private ObjectFactory<T> factory;
	
	private boolean shutdown;
	
	public ObjectPool(int size, ObjectFactory<T> factory) {
		
		this.factory = factory;
		this.shutdown = false;
		objects = new LinkedBlockingQueue<T>();
		for (int i = 0; i < size; i++)
			objects.add(createObject());
	}
	
	private T createObject() {
		
		return factory.create();
	}
	
	public T acquire() {

		if (shutdown)
			throw new IllegalStateException("Object pool is already shutdown.");
		
		T object = null;
		try {
			// poll() returns null at once when the queue is empty, so acquire does not wait on an
			// empty pool.
			object = objects.poll();
			if (object == null) {
			
				object = createObject();
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
		// Null is returned only if the factory threw, since the exception is printed
		// rather than passed on.
		return object;
	}
	
	public void release(T object) {
		
		try {
			
			// Released objects join the queue with no check, so releasing more than was acquired
			// grows the pool past its starting size.
			objects.offer(object);
		} catch (Exception e) {
		
			e.printStackTrace();
		}
	}
	
	public interface ObjectFactory<T> {
		
		public T create();
	}
}
