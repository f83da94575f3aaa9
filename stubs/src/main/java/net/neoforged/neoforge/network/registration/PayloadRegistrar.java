// Stand-in for the host (NeoForge): only the members this mod calls.
package net.neoforged.neoforge.network.registration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** Records every registration in {@link #REGISTERED} so a launcher can dispatch payloads to handlers. */
public class PayloadRegistrar {
    public record Registration<T extends CustomPacketPayload>(String version, boolean toServer, boolean toClient,
            CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler) {
    }

    public static final List<Registration<?>> REGISTERED = Collections.synchronizedList(new ArrayList<>());

    private final String version;

    /**
     * The version is only copied into each Registration; nothing compares it with the other
     * side's, as NeoForge's channel negotiation does.
     */
    public PayloadRegistrar(String version) {
        this.version = version;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(new Registration<>(version, true, false, type, codec, handler));
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(new Registration<>(version, false, true, type, codec, handler));
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(new Registration<>(version, true, true, type, codec, handler));
    }

    private PayloadRegistrar add(Registration<?> registration) {
        synchronized (REGISTERED) {
            // A second registration of the same type replaces the first.
            REGISTERED.removeIf(r -> r.type().equals(registration.type()));
            REGISTERED.add(registration);
        }
        return this;
    }

    public static Registration<?> find(CustomPacketPayload.Type<?> type) {
        synchronized (REGISTERED) {
            for (Registration<?> r : REGISTERED) {
                if (r.type().equals(type)) return r;
            }
        }
        return null;
    }

    /** Hands the payload to the handler registered for its type; false when none is. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> boolean dispatch(T payload, IPayloadContext context) {
        Registration<T> r = (Registration<T>) find(payload.type());
        if (r == null) return false;
        // Runs the handler at once on the calling thread, with none of NeoForge's decoding,
        // version or direction checks.
        r.handler().handle(payload, context);
        return true;
    }
}
