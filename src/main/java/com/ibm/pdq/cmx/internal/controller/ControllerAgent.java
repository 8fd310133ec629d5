/*
 * Keeps the controller's URL and writes it as one indented line into a diagnostic report that the
 * caller builds.
 */
package com.ibm.pdq.cmx.internal.controller;

/**
 * The client end of the connection to a controller.
 */
public class ControllerAgent
{
	private String controllerUrl_;

	public ControllerAgent(String controllerUrl)
	{
		controllerUrl_ = controllerUrl;
	}

	public void getControllerInfo(StringBuilder sb)
	{
		sb.append("  Controller Agent URL: " + controllerUrl_ + "\n");
	}
}
