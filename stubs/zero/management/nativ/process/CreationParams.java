// Stand-in for the web host's native process API: what to start and how.
package zero.management.nativ.process;

import java.util.Arrays;

public class CreationParams {
    private String executable;
    private String[] commandLineArgs = new String[0];
    private String[] environment;
    private String workingDirectory;
    private boolean detachProcess = true;
    private boolean inheritParentStreams = false;

    public void setExecutable(String executable) { this.executable = executable; }
    public String getExecutable() { return executable; }
    public void setCommandLineArgs(String[] args) { this.commandLineArgs = args; }
    public String[] getCommandLineArgs() { return commandLineArgs; }
    /** Entries of the form NAME=value, added to the parent's environment. */
    public void setEnvironment(String[] environment) { this.environment = environment; }
    public String[] getEnvironment() { return environment; }
    public void setWorkingDirectory(String dir) { this.workingDirectory = dir; }
    public String getWorkingDirectory() { return workingDirectory; }
    public void setDetachProcess(boolean detach) { this.detachProcess = detach; }
    public boolean isDetachProcess() { return detachProcess; }
    public void setInheritParentStreams(boolean inherit) { this.inheritParentStreams = inherit; }
    public boolean isInheritParentStreams() { return inheritParentStreams; }

    public String toString() {
        return "CreationParams[executable=" + executable + ", args=" + Arrays.toString(commandLineArgs) + ", env="
                + Arrays.toString(environment) + ", dir=" + workingDirectory + ", detach=" + detachProcess
                + ", inheritStreams=" + inheritParentStreams + "]";
    }
}
