/*
 * Receives every payload that SyncNetwork registers and routes it by direction. Serverbound
 * payloads go straight to ServerAvatarSync, and clientbound ones reach the client class by name
 * through reflection. One-way payloads still check the direction and ignore the other one.
 */
package com.zalmezo.figuraofflinesync.network;

import com.zalmezo.figuraofflinesync.server.ServerAvatarSync;

import java.lang.reflect.Method;

import net.minecraft.network.protocol.PacketFlow;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class SyncPayloadHandler {
    /**
     * Must equal the fully qualified name of the client class. A rename or move shows up only at
     * runtime, as the IllegalStateException from invokeClient.
     */
    private static final String CLIENT_CLASS = "com.zalmezo.figuraofflinesync.client.ClientAvatarSync";

    private SyncPayloadHandler() {
    }

    public static void handleStart(AvatarStartPayload payload, IPayloadContext context) {
        // Start, chunk and end arrive on both sides, so the flow decides which side's handler
        // runs.
        if (context.flow() == PacketFlow.CLIENTBOUND) {
            invokeClient("handleStartClient", payload, context);
        } else {
            ServerAvatarSync.handleStartServer(payload, context);
        }
    }

    public static void handleChunk(AvatarChunkPayload payload, IPayloadContext context) {
        if (context.flow() == PacketFlow.CLIENTBOUND) {
            invokeClient("handleChunkClient", payload, context);
        } else {
            ServerAvatarSync.handleChunkServer(payload, context);
        }
    }

    public static void handleEnd(AvatarEndPayload payload, IPayloadContext context) {
        if (context.flow() == PacketFlow.CLIENTBOUND) {
            invokeClient("handleEndClient", payload, context);
        } else {
            ServerAvatarSync.handleEndServer(payload, context);
        }
    }

    /**
     * Removal is only handled clientbound; any other flow is dropped.
     */
    public static void handleRemove(AvatarRemovePayload payload, IPayloadContext context) {
        if (context.flow() == PacketFlow.CLIENTBOUND) {
            invokeClient("handleRemoveClient", payload, context);
        }
    }

    public static void handleDelete(AvatarDeletePayload payload, IPayloadContext context) {
        if (context.flow() == PacketFlow.SERVERBOUND) {
            ServerAvatarSync.handleDeleteServer(payload, context);
        }
    }

    public static void handleHello(SyncHelloPayload payload, IPayloadContext context) {
        if (context.flow() == PacketFlow.CLIENTBOUND) {
            invokeClient("handleHelloClient", payload, context);
        }
    }

    public static void handleUploadResult(UploadResultPayload payload, IPayloadContext context) {
        if (context.flow() == PacketFlow.CLIENTBOUND) {
            invokeClient("handleUploadResultClient", payload, context);
        }
    }

    public static void handlePingServer(PingC2SPayload payload, IPayloadContext context) {
        if (context.flow() == PacketFlow.SERVERBOUND) {
            ServerAvatarSync.handlePingServer(payload, context);
        }
    }

    public static void handlePingClient(PingS2CPayload payload, IPayloadContext context) {
        if (context.flow() == PacketFlow.CLIENTBOUND) {
            invokeClient("handlePingClient", payload, context);
        }
    }

    // Client code is reached by reflection so the dedicated server never loads client-only classes.
    private static void invokeClient(String methodName, Object payload, IPayloadContext context) {
        try {
            Class<?> clazz = Class.forName(CLIENT_CLASS);
            // getMethod finds a public method whose parameter types are exactly the payload's
            // runtime class and IPayloadContext. For example, handleStart passes an
            // AvatarStartPayload, so it resolves handleStartClient(AvatarStartPayload,
            // IPayloadContext).
            Method method = clazz.getMethod(methodName, payload.getClass(), IPayloadContext.class);
            // The null receiver works only because the target method is static.
            method.invoke(null, payload, context);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Figura ExtraSync client handler could not be loaded", e);
        }
    }
}
