/*
 * Builds the command line that runs an ffprobe binary on one file with quiet JSON output of format
 * and streams. The constructor fixes the binary and flags, and setTarget fills the last argument.
 * getExecutionProcess copies the list into a ProcessBuilder whose working directory is the given
 * path, and the caller starts it.
 */
package com.evdavex.smugchat.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class FfProbeWrapper {

    final ArrayList<String>
        commandChain;

    final private static String[] defaultCommand = {
        "-v",
        "quiet",
        "-print_format",
        "json",
        "-show_format",
        "-show_streams"
    };

    private final File ffProbeDirectory;

    public FfProbeWrapper(File path, String ffProbeBinary) {
        commandChain = new ArrayList<String>(defaultCommand.length+2);

        commandChain.add(ffProbeBinary);
        commandChain.addAll(Arrays.asList(defaultCommand));
        // placeholder for the target file, set via setTarget
        commandChain.add("");

        ffProbeDirectory = path;
    }

    public void setTarget(String file){
        // The target always holds the last slot, so calling again replaces it. Without a call the
        // command ends in an empty argument.
        commandChain.set(commandChain.size()-1, file);
    }

    public ProcessBuilder getExecutionProcess() throws IOException {
        String[] commands = new String[commandChain.size()];
        commandChain.toArray(commands);

        ProcessBuilder pb = new ProcessBuilder(commands);
        pb.directory(ffProbeDirectory);
        return pb;
    }
}
