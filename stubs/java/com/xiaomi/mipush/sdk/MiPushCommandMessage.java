/* Plain stand-in for the Xiaomi MiPush SDK: the result of a command such as register. */
package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.List;

public class MiPushCommandMessage implements Serializable {
    private final String mCommand;
    private final List<String> mArguments;

    public MiPushCommandMessage(String command, List<String> arguments) {
        mCommand = command;
        mArguments = arguments;
    }

    public String getCommand() {
        return mCommand;
    }

    public List<String> getCommandArguments() {
        return mArguments;
    }
}
