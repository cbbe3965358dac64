/*
 * Decides whether a notification for a model URL is kept: the URL must fully match a regex and,
 * when project filtering is on, start with the repository location of an open project. The two
 * public entry points differ only in where these two settings come from: the instance method asks
 * NotificationPreferencesProvider, the static one reads this plug-in's preference store.
 */
package org.welmevex.team.eclipse.notification.views;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.widgets.Display;
import org.welmevex.team.eclipse.common.notification.preferences.api.NotificationPreferencesProvider;
import org.welmevex.team.eclipse.common.notification.views.api.IFilterHelper;
import org.welmevex.team.eclipse.notification.Activator;
import org.welmevex.team.eclipse.notification.preferences.PreferenceConstants;
import org.welmevex.team.eclipse.repository.WelmeVexRepositoryProvider;

public class FilterHelper implements IFilterHelper
{

	public boolean filter(String modelURI, Display display)
	{
		return filter(modelURI, NotificationPreferencesProvider.getString(
				org.welmevex.team.eclipse.common.notification.preferences.api.PreferenceConstants.REGEXP_NOTIFICATION),
				NotificationPreferencesProvider.getBoolean(
				org.welmevex.team.eclipse.common.notification.preferences.api.PreferenceConstants.FILTER_BY_OPEN_PROJECTS));
	}
	
	public static boolean filter(String url)
	{
		return filter(url, Activator.getDefault().getPreferenceStore().getString(PreferenceConstants.REGEXP_NOTIFICATION),
				isFilterByProject());
	}

	private static boolean filter(String url, String regex, boolean filterByProject)
	{
		if (!url.matches(regex)) 
			return false;
		
		if (!filterByProject)
			return true;
		
		try
		{
			final IWorkspace root = ResourcesPlugin.getWorkspace();
		    final IProject[] projects = root.getRoot().getProjects();
			for(int i = 0; i < projects.length; i++)
			{
				// Missing or closed projects are skipped, so they never let a URL through.
				if (!projects[i].exists() || !projects[i].isOpen())
					continue;
				
				final String projectUrl = projects[i].getPersistentProperty(WelmeVexRepositoryProvider.WELMEVEX_REPO_LOC);
				if (projectUrl != null && !projectUrl.isEmpty() && url.startsWith(projectUrl)) 
					return true;
			}
		} catch (CoreException e)
		{
			// A failure reading a property ends the scan, and the URL is then rejected.
			e.printStackTrace();
		}
		return false;
	}

	private static boolean isFilterByProject()
	{
		return Activator.getDefault().getPreferenceStore().getBoolean(PreferenceConstants.FILTER_BY_OPEN_PROJECTS);
	}
}
