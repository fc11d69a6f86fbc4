/*
 * Status-and-message reply, as the save-token and contact calls give.
 */
package com.telnodex.models;

public class GenericResponse {
    private int status;
    private String msg;

    public int getStatus() { return status; }
    public String getMsg() { return msg; }
}
