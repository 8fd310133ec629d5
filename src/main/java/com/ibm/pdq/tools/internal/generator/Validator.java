/*
 * Gathers every problem of every method before reporting any of them, so one run shows them all.
 * Each method must have SQL, every marker must resolve, every parameter must feed at least one
 * marker, and the return type must be one that ClassGenerator.isSupportedReturnType accepts. If
 * any check fails, one exception is thrown, carrying all messages joined by line separators and
 * pointing at the first failing method.
 */
package com.ibm.pdq.tools.internal.generator;

import com.ibm.pdq.runtime.exception.ExceptionFactory;
import com.ibm.pdq.runtime.internal.resources.Messages;
import com.ibm.pdq.tools.internal.generator.codegen.ClassGenerator;
import com.ibm.pdq.tools.internal.generator.metadata.ClassInfo;
import com.ibm.pdq.tools.internal.generator.metadata.MethodInfo;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.dom.ASTNode;

/**
 * Checks every method before code is generated: it has SQL, each marker of the SQL names one of
 * its parameters, each parameter is used, and the return type fits the kind of statement. All
 * errors are reported together, one line each.
 */
public class Validator
{
	private final ClassInfo ci_;

	public Validator(ClassInfo ci)
	{
		ci_ = ci;
	}

	public void classAndMethodValidation()
	{
		List<String> errors = new ArrayList<String>();
		// Remember the first method that produced an error, so the exception can point at its SQL
		// node or declaration.
		ASTNode firstNode = null;
		MethodInfo firstMethod = null;
		for (MethodInfo mi : ci_.getMethods())
		{
			int before = errors.size();
			String method = ci_.getQualifiedInterfaceName() + "#" + mi.getSignature();
			// Neither an annotation nor a capture file gave this method a statement.
			if (null == mi.getStatementType() && null == mi.getSql())
			{
				errors.add(Messages.getText("ERR_NOANNOT", method));
			}
			else if (null == mi.getSql())
			{
				errors.add(Messages.getText("ERR_NO_SQL", method));
			}
			else
			{
				for (String marker : mi.getUnresolvedMarkers())
				{
					errors.add(Messages.getText("ERR_SQL_PARAM", marker, method));
				}
				// A parameter that feeds no marker, for example x in find(int x, int y) with SQL
				// "where b = :y", is reported as declared but unused.
				for (int p = 0; p < mi.getParameterNames().size(); p++)
				{
					if (!mi.getMarkerParameters().contains(p))
					{
						errors.add(Messages.getText("ERR_DECLARED_PARAM", mi.getParameterNames().get(p), method));
					}
				}
				// A method whose SQL came only from XML has no statement type, so it is checked as
				// a non-Select and may return only void or int.
				if (!ClassGenerator.isSupportedReturnType(mi))
				{
					errors.add(Messages.getText("ERR_RET_TYPE", mi.getReturnType(), method));
				}
			}
			// Comparing with the count taken before this method detects whether this method added
			// any errors.
			if (null == firstNode && errors.size() > before)
			{
				firstNode = mi.getSqlNode();
				firstMethod = mi;
			}
		}
		if (!errors.isEmpty())
		{
			throw ExceptionFactory.createGenerationExceptionForToolsOnly(String.join(System.lineSeparator(), errors), null, 10904, firstNode, firstMethod);
		}
	}
}
