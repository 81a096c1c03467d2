package com.lorvizo.trackingm.core.mvp.model.data.result;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The exec_cmd reply: the server's text about the command it ran.
 */
public class CommandResult {

    @SerializedName("exec_cmd")
    @Expose
    private String execCmd;

    public String getExecCmd() {
        return execCmd;
    }
}
