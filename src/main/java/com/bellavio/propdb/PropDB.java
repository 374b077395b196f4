package com.bellavio.propdb;

import com.bellavio.helpers.FailableResult;
import com.bellavio.helpers.FormatException;
import com.bellavio.helpers.async.Async;
import com.bellavio.helpers.async.Task;
import com.bellavio.helpers.datasource.DataSourceUtil;
import com.bellavio.helpers.datasource.IDataSource;
import com.bellavio.helpers.math.Vector2D;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A tree of named nodes, each with a text value and ordered children, stored as UTF-8 text: one
 * node a line, "name=value" (just "name" for an empty value), indented by one tab per level
 * below the root. The root's own value, when not empty, is the first line, "=value". In names and
 * values, backslash, '=', tab, line feed and carriage return are written as \\, \=, \t, \n, \r.
 */
public class PropDB
{
	//ATTRIBUTES
	private final Node root = new Node("");

	//HELPER METHODS
	public Node getRoot()
	{
		return this.root;
	}

	public static PropDB loadSource(IDataSource source) throws IOException, FormatException
	{
		return parse(DataSourceUtil.loadAsString(source));
	}

	public static Task<FailableResult<PropDB, Exception>> loadSourceAsync(IDataSource source)
	{
		return Async.runAsyncWrap(() -> loadSource(source));
	}

	/**
	 * The text is made now; a worker writes it, creating missing parent folders. The task yields
	 * the IOException, or null.
	 */
	public Task<IOException> saveAsync(File file)
	{
		StringBuilder text = new StringBuilder();
		if(!this.root.value.isEmpty())
			text.append('=').append(escape(this.root.value)).append('\n');
		write(this.root, 0, text);
		byte[] data = text.toString().getBytes(StandardCharsets.UTF_8);

		return Async.runAsyncWrap(() ->
		{
			Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
			Files.write(file.toPath(), data);
		});
	}

	private static void write(Node node, int depth, StringBuilder text)
	{
		for(Node child : node)
		{
			text.append("\t".repeat(depth)).append(escape(child.name));
			if(!child.value.isEmpty())
				text.append('=').append(escape(child.value));
			text.append('\n');
			write(child, depth + 1, text);
		}
	}

	private static PropDB parse(String text) throws FormatException
	{
		PropDB propDB = new PropDB();
		// parents.get(d) is the parent of a line indented by d tabs.
		List<Node> parents = new ArrayList<>();
		parents.add(propDB.root);

		String[] lines = text.split("\r?\n");
		for(int i = 0; i < lines.length; ++i)
		{
			String line = lines[i];
			if(line.isEmpty())
				continue;

			int depth = 0;
			while(depth < line.length() && line.charAt(depth) == '\t')
				++depth;
			if(depth >= parents.size())
				throw new FormatException("Line " + (i + 1) + " is indented deeper than a child of the line above");

			// Unescaped name, then the value after the first unescaped '=' (null without one).
			StringBuilder name = new StringBuilder();
			StringBuilder value = null;
			for(int c = depth; c < line.length(); ++c)
			{
				char ch = line.charAt(c);
				StringBuilder part = value == null ? name : value;
				if(ch == '=' && value == null)
					value = new StringBuilder();
				else if(ch != '\\')
					part.append(ch);
				else if(++c < line.length() && "\\=tnr".indexOf(line.charAt(c)) != -1)
					part.append("\\=\t\n\r".charAt("\\=tnr".indexOf(line.charAt(c))));
				else
					throw new FormatException("Line " + (i + 1) + " has an unknown escape");
			}

			if(depth == 0 && name.length() == 0 && value != null && propDB.root.children.isEmpty())
			{
				propDB.root.value = value.toString();
				continue;
			}

			Node node = parents.get(depth).add(name.toString());
			node.value = value == null ? "" : value.toString();
			parents.subList(depth + 1, parents.size()).clear();
			parents.add(node);
		}
		return propDB;
	}

	private static String escape(String text)
	{
		return text.replace("\\", "\\\\").replace("=", "\\=").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");
	}

	/**
	 * A named node with a text value; iterating it gives its children in order.
	 */
	public static class Node implements Iterable<Node>
	{
		//ATTRIBUTES
		private final String		name;
		private String				value		= "";
		private final List<Node>	children	= new ArrayList<>();

		//CONSTRUCTORS
		Node(String name)
		{
			this.name = name;
		}

		//HELPER METHODS
		public String getName()
		{
			return this.name;
		}

		public String getAsString()
		{
			return this.value;
		}

		public int getAsInt()
		{
			return Integer.parseInt(this.value.trim());
		}

		public double getAsDouble()
		{
			return Double.parseDouble(this.value.trim());
		}

		public void setValue(String value)
		{
			this.value = value;
		}

		/**
		 * The first child of that name, or null.
		 */
		public Node tryGetChild(String name)
		{
			for(Node child : this.children)
				if(child.name.equals(name))
					return child;
			return null;
		}

		/**
		 * Appends a new child, even when one of that name exists.
		 */
		public Node add(String name)
		{
			Node child = new Node(name);
			this.children.add(child);
			return child;
		}

		//the child's value, or the default when there is no such child
		public String get(String key, String def)
		{
			Node child = this.tryGetChild(key);
			return child == null ? def : child.value;
		}

		public boolean get(String key, boolean def)
		{
			Node child = this.tryGetChild(key);
			return child == null ? def : Boolean.parseBoolean(child.value.trim());
		}

		public int get(String key, int def)
		{
			Node child = this.tryGetChild(key);
			return child == null ? def : child.getAsInt();
		}

		public float get(String key, float def)
		{
			Node child = this.tryGetChild(key);
			return child == null ? def : Float.parseFloat(child.value.trim());
		}

		public double get(String key, double def)
		{
			Node child = this.tryGetChild(key);
			return child == null ? def : child.getAsDouble();
		}

		/**
		 * Reads "X,Y" into the vector; it stays as it is when there is no such child.
		 */
		public void get(String key, Vector2D vector)
		{
			Node child = this.tryGetChild(key);
			if(child == null)
				return;

			String[] parts = child.value.split(",");
			vector.put(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()));
		}

		//replaces the value of the child of that name, or adds the child
		public void set(String key, String value)
		{
			Node child = this.tryGetChild(key);
			(child == null ? this.add(key) : child).setValue(value);
		}

		public void set(String key, boolean value)
		{
			this.set(key, Boolean.toString(value));
		}

		public void set(String key, int value)
		{
			this.set(key, Integer.toString(value));
		}

		public void set(String key, float value)
		{
			this.set(key, Float.toString(value));
		}

		public void set(String key, double value)
		{
			this.set(key, Double.toString(value));
		}

		public void set(String key, Vector2D vector)
		{
			this.set(key, vector.X + "," + vector.Y);
		}

		@Override
		public Iterator<Node> iterator()
		{
			return this.children.iterator();
		}
	}
}
