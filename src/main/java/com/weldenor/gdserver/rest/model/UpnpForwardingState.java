/*
 * Enumerates the states a UPnP port forwarding set-up can report.
 */
package com.weldenor.gdserver.rest.model;

public enum UpnpForwardingState {
    Works, Checking, CommunicationProblem, EndOfPool, UnhandledErrorCode
}
