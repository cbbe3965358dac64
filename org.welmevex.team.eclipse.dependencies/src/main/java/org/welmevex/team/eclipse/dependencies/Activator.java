package org.welmevex.team.eclipse.dependencies;

import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The activator class controls the dependencies plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {
}
