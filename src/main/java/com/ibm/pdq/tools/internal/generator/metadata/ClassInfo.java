/*
 * Holds the interface data that all generator steps share. ASTProcessor sets the names and fills
 * the method list, XmlProcessor and SqlProcessor update the methods in place, and Validator and
 * ClassGenerator read them. Names derived from the stored values, the qualified interface name and
 * the Impl class name, are computed on each call, so they follow later changes to the package or
 * interface name.
 */
package com.ibm.pdq.tools.internal.generator.metadata;

import com.ibm.pdq.tools.internal.generator.HandlerInfo;
import com.ibm.pdq.tools.internal.optionsProcessing.ArtifactOptionsSet;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.dom.TypeDeclaration;

/**
 * What the generator knows about the interface it implements: its names, its methods and where
 * the generated class goes.
 */
public class ClassInfo
{
	/** Where the generated code is written **/
	public static class OriginInfo
	{
		/**
		 * The root directory under which generated files are placed.
		 */
		private String outputFileRootLocation_;

		public String getOutputFileRootLocation()
		{
			return outputFileRootLocation_;
		}

		public void setOutputFileRootLocation(String outputFileRootLocation)
		{
			outputFileRootLocation_ = outputFileRootLocation;
		}
	}

	private ArtifactOptionsSet artifactOptionsSet_;
	private List<HandlerInfo> handlerInfoListToExtern_;
	/**
	 * Created with the ClassInfo and never replaced, so callers always receive the same instance
	 * to fill in.
	 */
	private final OriginInfo originInfo_ = new OriginInfo();
	private String packageName_;
	private String interfaceName_;
	private TypeDeclaration typeDeclaration_;
	/**
	 * The live list is returned by getMethods and filled in place. Its order decides the SQL_n
	 * constant numbers in the generated class.
	 */
	private final List<MethodInfo> methods_ = new ArrayList<MethodInfo>();
	/** Query over collections: the methods query Java objects, so no database is needed **/
	private boolean generateForQOC_ = false;

	public ArtifactOptionsSet getArtifactOptionsSet() { return artifactOptionsSet_; }
	public void setArtifactOptionsSet(ArtifactOptionsSet artifactOptionsSet) { artifactOptionsSet_ = artifactOptionsSet; }

	public List<HandlerInfo> getHandlerInfoListToExtern() { return handlerInfoListToExtern_; }
	public void setHandlerInfoListToExtern(List<HandlerInfo> handlerInfoListToExtern) { handlerInfoListToExtern_ = handlerInfoListToExtern; }

	public OriginInfo getOriginInfo() { return originInfo_; }

	/** @return the interface's package, "" for the default package */
	public String getPackageName() { return packageName_; }
	public void setPackageName(String packageName) { packageName_ = packageName; }

	public String getInterfaceName() { return interfaceName_; }
	public void setInterfaceName(String interfaceName) { interfaceName_ = interfaceName; }

	public String getQualifiedInterfaceName()
	{
		// The package name must be set first. With "" the result is the bare interface name,
		// otherwise for example "com.x.Dao".
		return packageName_.length() == 0 ? interfaceName_ : packageName_ + "." + interfaceName_;
	}

	/** The generated class is named after the interface with Impl added **/
	public String getImplClassName() { return interfaceName_ + "Impl"; }

	public TypeDeclaration getTypeDeclaration() { return typeDeclaration_; }
	public void setTypeDeclaration(TypeDeclaration typeDeclaration) { typeDeclaration_ = typeDeclaration; }

	public List<MethodInfo> getMethods() { return methods_; }

	public boolean isGenerateForQOC() { return generateForQOC_; }
}
