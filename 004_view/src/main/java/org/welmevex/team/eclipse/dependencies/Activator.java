package org.welmevex.team.eclipse.dependencies;

import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The activator class controls the dependencies plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "org.welmevex.team.eclipse.dependencies";
}
