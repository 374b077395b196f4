package com.bellavio.helpers;

import java.util.logging.Logger;

/**
 * The program's loggers: App for what the program does, Developer for facts about the runtime,
 * General for the helpers.
 */
public final class Log
{
	//ATTRIBUTES
	public static final Logger	App			= Logger.getLogger("App");
	public static final Logger	Developer	= Logger.getLogger("Developer");
	public static final Logger	General		= Logger.getLogger("General");

	//CONSTRUCTORS
	private Log()
	{}
}
