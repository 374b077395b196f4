/*
 * A mutable pair of double coordinates; the empty constructor leaves (0, 0).
 */
package com.bellavio.helpers.math;

public class Vector2D
{
	//ATTRIBUTES
	public double	X;
	public double	Y;

	//CONSTRUCTORS
	public Vector2D()
	{}

	public Vector2D(double x, double y)
	{
		this.put(x, y);
	}

	//HELPER METHODS
	public void put(double x, double y)
	{
		this.X = x;
		this.Y = y;
	}
}
