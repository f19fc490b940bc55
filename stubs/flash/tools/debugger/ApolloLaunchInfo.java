package flash.tools.debugger;

import java.io.File;

/** Replacement of the debugger API: what an application launch needs; unset fields are left out. */
public class ApolloLaunchInfo {
	public File apolloDebugLauncher, apolloRuntimeDir, apolloSecurityPolicy, applicationContentRootDir;
}
