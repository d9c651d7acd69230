/*
 * The serializer and deserializer are built from one factory, so every signal is read back with
 * the same protocol that wrote it, and the printed value shows whether the arm survived that
 * protocol.
 */
package dev.galmebex.machinegun.stateproc;

import java.util.Arrays;
import java.util.HexFormat;

import org.apache.thrift.TDeserializer;
import org.apache.thrift.TException;
import org.apache.thrift.TSerializer;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TJSONProtocol;
import org.apache.thrift.protocol.TProtocolFactory;
import org.apache.thrift.protocol.TTupleProtocol;

/**
 * A caller's round trip: args[0] names a protocol (binary, compact, json or tuple), the rest name
 * arms; each arm's signal is written, read back and printed.
 */
public class SignalExample {
    public static void main(String[] args) throws TException {
        // With no arguments the protocol is the empty string, which matches no case and ends in
        // the usage message; so by the loop args holds at least one element.
        String protocol = args.length == 0 ? "" : args[0];
        TProtocolFactory factory;
        switch (protocol) {
            case "binary":
                factory = new TBinaryProtocol.Factory();
                break;
            case "compact":
                factory = new TCompactProtocol.Factory();
                break;
            case "json":
                factory = new TJSONProtocol.Factory();
                break;
            case "tuple":
                factory = new TTupleProtocol.Factory();
                break;
            default:
                System.out.println("Unknown protocol '" + protocol + "'; use binary, compact, json or tuple");
                return;
        }
        TSerializer serializer = new TSerializer(factory);
        TDeserializer deserializer = new TDeserializer(factory);
        // Starting the copy at 1 drops the protocol name; with only a protocol given the range is
        // empty and nothing is printed.
        for (String name : Arrays.copyOfRange(args, 1, args.length)) {
            // Names are looked up as the arms' field names such as "init", so a constant spelled
            // "INIT" finds nothing.
            Signal._Fields arm = Signal._Fields.findByName(name);
            if (arm == null) {
                System.out.println("No arm '" + name + "'; the arms are init, timeout and notification");
                continue;
            }
            Signal signal;
            switch (arm) {
                case INIT:
                    signal = Signal.init(new InitSignal());
                    break;
                case TIMEOUT:
                    signal = Signal.timeout(new TimeoutSignal());
                    break;
                // Any arm other than INIT and TIMEOUT gets a notification signal.
                default:
                    signal = Signal.notification(new NotificationSignal());
            }
            byte[] bytes = serializer.serialize(signal);
            // The deserializer fills an existing object rather than returning one, so a fresh
            // empty Signal is the target each time.
            Signal back = new Signal();
            deserializer.deserialize(back, bytes);
            // Each line holds the arm name, the encoded bytes in hex and the toString of what was
            // read back.
            System.out.println(name + " " + HexFormat.of().formatHex(bytes) + " " + back);
        }
    }
}
