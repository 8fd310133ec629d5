/*
 * Formats generated Java source with the JDT code formatter, picks the output file and writes the
 * formatted text there in UTF-8, then returns that text. getOutputFile is set only once
 * mergeAndWriteCode has run, and getGeneratedClassName derives the qualified name from the
 * ClassInfo.
 */
package com.ibm.pdq.tools.internal.generator;

import com.ibm.pdq.runtime.exception.ExceptionFactory;
import com.ibm.pdq.runtime.internal.resources.Messages;
import com.ibm.pdq.tools.internal.generator.metadata.ClassInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.ToolFactory;
import org.eclipse.jdt.core.formatter.CodeFormatter;
import org.eclipse.jface.text.Document;
import org.eclipse.text.edits.TextEdit;

/**
 * Formats the generated class and writes it beside the interface's package under the root path,
 * or to the output file the tooling gives.
 */
public class CodeDumper
{
	private final String projectLocation_;
	private final ClassInfo ci_;
	private File outputFile_;

	public CodeDumper(String projectLocation, ClassInfo ci, IJavaProject javaProject)
	{
		projectLocation_ = projectLocation;
		ci_ = ci;
	}

	/**
	 * @return the code as written
	 */
	public String mergeAndWriteCode(String code, IFile outputIFile, boolean calledFromCommandLine) throws Exception
	{
		// The formatter settings start from the JavaCore options, with Java 17 compliance applied
		// to them.
		Map<String, String> options = JavaCore.getOptions();
		JavaCore.setComplianceOptions(JavaCore.VERSION_17, options);
		TextEdit edit = ToolFactory.createCodeFormatter(options).format(CodeFormatter.K_COMPILATION_UNIT, code, 0, code.length(), 0, "\n");
		// When the formatter can't format the text it returns null, and the code is written as
		// given.
		if (null != edit)
		{
			Document document = new Document(code);
			edit.apply(document);
			code = document.get();
		}
		// An output file from tooling takes precedence; otherwise the path is the project
		// location, then the package as folders, then the class name. For example, package a.b
		// with FooImpl gives a/b/FooImpl.java under the location.
		if (null != outputIFile)
		{
			outputFile_ = outputIFile.getLocation().toFile();
		}
		else
		{
			String folder = ci_.getPackageName().replace('.', File.separatorChar);
			outputFile_ = new File(new File(projectLocation_, folder), ci_.getImplClassName() + ".java");
		}
		try
		{
			// Missing folders are created first; Files.write then creates the file or overwrites
			// an existing one.
			outputFile_.getParentFile().mkdirs();
			Files.write(outputFile_.toPath(), code.getBytes(StandardCharsets.UTF_8));
		}
		catch (IOException e)
		{
			throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_GENERATED_CODE_NOT_RECORDED_CORRECTLY", outputFile_), e, 10912);
		}
		return code;
	}

	/** The file the code was written to, once mergeAndWriteCode ran **/
	public File getOutputFile()
	{
		return outputFile_;
	}

	/** The qualified name of the generated class **/
	public String getGeneratedClassName()
	{
		// A class in the default package gets its simple name, with no leading dot.
		return ci_.getPackageName().length() == 0 ? ci_.getImplClassName() : ci_.getPackageName() + "." + ci_.getImplClassName();
	}
}
