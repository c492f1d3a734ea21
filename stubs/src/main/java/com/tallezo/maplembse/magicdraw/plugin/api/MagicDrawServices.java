/*
 * Stand-in for the modelling tool's plug-in API: the RMI service the tool's plug-in registers as
 * "MagicDrawServices".
 */
package com.tallezo.maplembse.magicdraw.plugin.api;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface MagicDrawServices extends Remote {

    /** The user logged in to the modelling tool. */
    String getConnectedUser() throws RemoteException;

    /** Text naming the tool's active project and branch. */
    String getActiveProjectInfo() throws RemoteException;

    /** The serialized DiagramInfo of the diagram with that ID (see SerializationUtils). */
    byte[] downloadDiagramWithDiagramID(Object diagramId) throws RemoteException;
}
