/*
 * Holds four strings, the server, validation ID, participant ID and unique ID, with a getter and
 * setter for each and no checks. The empty constructor leaves all four null. The four-argument one
 * takes them in the order server, validateID, participantID, uniqueID.
 */
package com.veldabex.d3vr;

public class RT {

    // private variables
    private String server;
    private String validateID;
    private String participantID;
    private String uniqueID;


    // Empty constructor
    public RT(){

    }
    // constructor
    public RT(String server,String validateID,String participantID,String uniqueID){
        this.server=server;
        this.validateID=validateID;
        this.participantID=participantID;
        this.uniqueID=uniqueID;

    }

    /**
     * Each setter stores its argument as given, null included.
     */
    public void setServer(String serverIn) {
        this.server = serverIn;
    }
    public String getServer() {
        return this.server;
    }

    public void setValidateID(String validateIDIn) {
        this.validateID = validateIDIn;
    }
    public String getValidateID() {
        return this.validateID;
    }

    public void setParticipantID(String participantIDIn) {
        this.participantID = participantIDIn;
    }
    public String getParticipantID() {
        return this.participantID;
    }

    public void setUniqueID(String uniqueIDIn) {
        this.uniqueID = uniqueIDIn;
    }
    public String getUniqueID() {
        return this.uniqueID;
    }
}
