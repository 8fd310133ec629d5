/*
 * Fills a ClassInfo from one interface source file. processInfo finds the file under the project's
 * source folder, parses it with full binding resolution against the project libraries and the
 * running JDK, and checks that the named type is an interface. It then records a MethodInfo for
 * each declared method, with qualified type names and any statement annotation. readAnnotation
 * sets the statement type and the constant SQL value, and typeName falls back to the written text
 * when a type does not resolve.
 */
package com.ibm.pdq.tools.internal.generator.jdt;

import com.ibm.pdq.runtime.exception.ExceptionFactory;
import com.ibm.pdq.runtime.internal.resources.Messages;
import com.ibm.pdq.tools.internal.generator.metadata.ClassInfo;
import com.ibm.pdq.tools.internal.generator.metadata.MethodInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.Annotation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MemberValuePair;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.NormalAnnotation;
import org.eclipse.jdt.core.dom.SingleMemberAnnotation;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclaration;

/**
 * Reads the interface and the SQL of its method annotations (Select, Update, Call with an sql
 * value) with the Eclipse JDT parser.
 */
public class ASTProcessor
{
	public void processInfo(String artifactName, IJavaProject javaProject, ClassInfo ci)
	{
		// The search loop below takes the first folder that holds the file, so more folders could
		// be added to this list.
		List<String> sourceFolders = new ArrayList<String>();
		sourceFolders.add(ASTEnvironmentInitializer.getSourceFolder(javaProject));
		List<String> libraries = Arrays.asList(ASTEnvironmentInitializer.getLibraries(javaProject));
		// "com.x.Dao" becomes "com/x/Dao.java" on platforms that use / as the separator.
		String relativePath = artifactName.replace('.', File.separatorChar) + ".java";
		File source = null;
		for (String folder : sourceFolders)
		{
			File candidate = new File(folder, relativePath);
			if (candidate.isFile())
			{
				source = candidate;
				break;
			}
		}
		if (null == source)
		{
			throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_LD_INTERFACE", artifactName), null, 10902);
		}

		ASTParser parser = ASTParser.newParser(AST.getJLSLatest());
		parser.setKind(ASTParser.K_COMPILATION_UNIT);
		try
		{
			// The source is always decoded as UTF-8, whatever the platform default is.
			parser.setSource(new String(Files.readAllBytes(source.toPath()), StandardCharsets.UTF_8).toCharArray());
		}
		catch (IOException e)
		{
			throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_LD_INTERFACE", artifactName), e, 10914);
		}
		// JDT needs a unit name to resolve bindings for source that is given as characters.
		parser.setUnitName(source.getName());
		// The final true adds the running JVM's boot classpath, so JDK types such as
		// java.lang.String resolve.
		parser.setEnvironment(libraries.toArray(new String[libraries.size()]), sourceFolders.toArray(new String[sourceFolders.size()]), null, true);
		// Bindings are needed by typeName and by resolveConstantExpressionValue in readAnnotation.
		parser.setResolveBindings(true);
		Map<String, String> options = JavaCore.getOptions();
		// Sources are parsed under Java 17 language rules.
		JavaCore.setComplianceOptions(JavaCore.VERSION_17, options);
		parser.setCompilerOptions(options);
		CompilationUnit unit = (CompilationUnit) parser.createAST(null);

		String simpleName = artifactName.substring(artifactName.lastIndexOf('.') + 1);
		TypeDeclaration type = null;
		for (Object t : unit.types())
		{
			// Only a class or interface declaration can match, not an enum, annotation or record.
			// If several match, the last one wins.
			if (((AbstractTypeDeclaration) t).getName().getIdentifier().equals(simpleName) && t instanceof TypeDeclaration)
			{
				type = (TypeDeclaration) t;
			}
		}
		if (null == type || !type.isInterface())
		{
			throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_LD_INTERFACE", artifactName), null, 10903);
		}
		ci.setTypeDeclaration(type);
		// The default package is stored as "", which ClassInfo and ClassGenerator test for.
		ci.setPackageName(null == unit.getPackage() ? "" : unit.getPackage().getName().getFullyQualifiedName());
		ci.setInterfaceName(simpleName);

		for (MethodDeclaration declaration : type.getMethods())
		{
			MethodInfo mi = new MethodInfo();
			mi.setName(declaration.getName().getIdentifier());
			mi.setDeclaration(declaration);
			mi.setReturnType(typeName(declaration.getReturnType2().resolveBinding(), declaration.getReturnType2().toString()));
			for (Object p : declaration.parameters())
			{
				SingleVariableDeclaration parameter = (SingleVariableDeclaration) p;
				mi.getParameterNames().add(parameter.getName().getIdentifier());
				mi.getParameterTypes().add(typeName(parameter.getType().resolveBinding(), parameter.getType().toString()));
			}
			// Annotations sit among the modifiers. Reading each of them in turn means that a later
			// statement annotation overwrites an earlier one.
			for (Object modifier : declaration.modifiers())
			{
				if (modifier instanceof Annotation)
				{
					readAnnotation((Annotation) modifier, mi);
				}
			}
			ci.getMethods().add(mi);
		}
	}

	/** Takes the SQL of a Select, Update or Call annotation **/
	private void readAnnotation(Annotation annotation, MethodInfo mi)
	{
		String name = annotation.getTypeName().getFullyQualifiedName();
		// Only the simple name counts, so both Select and a qualified x.y.Select are matched.
		name = name.substring(name.lastIndexOf('.') + 1);
		MethodInfo.StatementType statementType;
		if ("Select".equals(name)) statementType = MethodInfo.StatementType.SELECT;
		else if ("Update".equals(name)) statementType = MethodInfo.StatementType.UPDATE;
		else if ("Call".equals(name)) statementType = MethodInfo.StatementType.CALL;
		else return;
		Expression sql = null;
		// @Select("...") gives a single value, and @Select(sql = "...") gives a named pair. A
		// marker annotation with no value leaves sql null.
		if (annotation instanceof SingleMemberAnnotation)
		{
			sql = ((SingleMemberAnnotation) annotation).getValue();
		}
		else if (annotation instanceof NormalAnnotation)
		{
			for (Object v : ((NormalAnnotation) annotation).values())
			{
				if ("sql".equals(((MemberValuePair) v).getName().getIdentifier()))
				{
					sql = ((MemberValuePair) v).getValue();
				}
			}
		}
		// The type is set even without SQL, which lets Validator report the missing SQL instead of
		// the missing annotation.
		mi.setStatementType(statementType);
		if (null != sql)
		{
			// Literals joined with + and references to String constants fold to a String. Any
			// other value leaves the SQL null but keeps the node for error positions.
			Object value = sql.resolveConstantExpressionValue();
			mi.setSql(value instanceof String ? (String) value : null);
			mi.setSqlNode(sql);
		}
	}

	/** The type as Java source with qualified names; the written text when it does not resolve **/
	private static String typeName(ITypeBinding binding, String written)
	{
		// Bindings are null or recovered when a type cannot be found on the classpath. In that
		// case the source text is kept as written, for example an unqualified "Foo".
		return null == binding || binding.isRecovered() ? written : binding.getQualifiedName();
	}
}
