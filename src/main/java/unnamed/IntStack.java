/*
 * Last-in, first-out stack of ints over an array that grows on demand; every method synchronizes
 * on the instance.
 */
package unnamed;

public final class IntStack
{
	private int[] data;
	private int top = -1;

	public IntStack(int size)
	{
		data = new int[size];
	}
	
	public final synchronized void push(int val)
	{
		// When the array is full, copy it into one twice as long.
		if (top == data.length - 1)
		{
			int[] temp = new int[2 * data.length];
			
			for (int i = 0; i < data.length; i++)
			{
				temp[i] = data[i];
			}
			
			data = temp;
		}

		data[++top] = val;
	}
	
	public final synchronized int pop()
	{
		if (top >= 0)
		{
			return data[top--];
		}
		
		else
		{
			// Empty-stack sentinel, which cannot be told apart from a pushed Integer.MIN_VALUE.
			return Integer.MIN_VALUE;
		}
	}
	
	public final synchronized boolean isEmpty()
	{
		return (top == -1);
	}	
}
