package com.weldenor.gdserver.rest.model;

import com.weldenor.gdserver.rest.response.GatewayDevice;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * Batch sent to the app server: the messages and the devices of its CONNECTED messages.
 */
@Getter
public class Messages {
    private List<Message> messages = new ArrayList<>();
    private List<GatewayDevice> devices = new ArrayList<>();

    public void addMessage(Message message) {
        messages.add(message);
    }

    public void addDevice(GatewayDevice device) {
        devices.add(device);
    }
}
