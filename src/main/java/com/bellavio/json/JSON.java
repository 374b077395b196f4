package com.bellavio.json;

import com.bellavio.helpers.FormatException;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Reads JSON text into objects of plain classes with public fields; parsing is handed on to Gson.
 */
public final class JSON
{
	/**
	 * On a class: the whole document is the value of its single field.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.TYPE)
	public @interface Wrap
	{}

	/**
	 * On a Map field: the type of its values (Gson reads it from the field's generic type).
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface MapType
	{
		Class<?> value();
	}

	//ATTRIBUTES
	private static final Gson GSON = new Gson();

	//CONSTRUCTORS
	private JSON()
	{}

	//HELPER METHODS
	public static <T> T deserialize(String text, Class<T> type) throws FormatException
	{
		try
		{
			if(!type.isAnnotationPresent(Wrap.class))
				return notEmpty(GSON.fromJson(text, type));

			// An empty object gives an instance with the class's own defaults.
			T result = GSON.fromJson("{}", type);
			Field field = getSingleField(type);
			field.setAccessible(true);
			field.set(result, notEmpty(GSON.fromJson(text, field.getGenericType())));
			return result;
		}
		catch(JsonParseException | IllegalAccessException ex)
		{
			throw new FormatException("Unreadable JSON: " + ex.getMessage(), ex);
		}
	}

	private static <T> T notEmpty(T value) throws FormatException
	{
		if(value == null)
			throw new FormatException("Empty JSON document");
		return value;
	}

	private static Field getSingleField(Class<?> type)
	{
		for(Field field : type.getDeclaredFields())
			if(!Modifier.isStatic(field.getModifiers()))
				return field;
		throw new IllegalArgumentException(type + " is marked @JSON.Wrap but has no field");
	}
}
