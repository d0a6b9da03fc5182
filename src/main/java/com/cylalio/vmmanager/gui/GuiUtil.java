/*
 * Loads an image from the classpath at "/" plus the package path plus "/images/": package "a.b"
 * and name "c.gif" give "/a/b/images/c.gif". It returns null and prints a stack trace if the image
 * is absent.
 */
package com.cylalio.vmmanager.gui;

import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;

public class GuiUtil
{
	private static Object mInstance = new GuiUtil();

	public static Image getImage(String packageName, String imageName)
	{
		Image image = null;

		try
		{
			URL url = mInstance.getClass().getResource("/" + packageName.replace('.', '/') + "/images/" + imageName);

			if(url == null)
				throw new Exception("Image not found.  " + packageName + "  " + imageName);

			image = Toolkit.getDefaultToolkit().getImage(url);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return image;
	}
}
