/*
 * Tests for the Signal union, covering building and replacing arms, reading them, copying,
 * ordering, metadata and rejection of bad values, plus round trips through binary, compact, JSON,
 * tuple and Java serialization. readWritten is the shared path: a Writer emits bytes through a
 * protocol, and the same factory reads them into a new Signal. union and writeStructWithField let
 * a test emit by hand what a peer with another schema might send, so the read side's skipping of
 * unknown ids, wrong types and extra inner fields can be checked.
 */
package dev.galmebex.machinegun.stateproc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import org.apache.thrift.TDeserializer;
import org.apache.thrift.TFieldRequirementType;
import org.apache.thrift.TException;
import org.apache.thrift.TSerializer;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.StructMetaData;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TJSONProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.protocol.TProtocolFactory;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TTupleProtocol;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.transport.TIOStreamTransport;
import org.junit.jupiter.api.Test;

class SignalTest {
    /**
     * These protocols tag each field with its id and type, which lets a reader skip what it does
     * not know; tuple writes no tags and gets its own tests.
     */
    private static final List<TProtocolFactory> FIELD_TAGGED = List.of(
            new TBinaryProtocol.Factory(), new TCompactProtocol.Factory(), new TJSONProtocol.Factory());

    /**
     * Built anew on each call, so two calls give separate but equal signals, in the order INIT,
     * TIMEOUT, NOTIFICATION that the ordering test relies on.
     */
    private static List<Signal> oneOfEachArm() {
        return List.of(Signal.init(new InitSignal()), Signal.timeout(new TimeoutSignal()),
                Signal.notification(new NotificationSignal()));
    }

    /**
     * Signal::write and the lambdas throw the checked TException, which a plain java.util.function
     * type could not declare.
     */
    private interface Writer {
        void write(TProtocol oprot) throws TException;
    }

    /**
     * Writes through the writer (a Signal, or a union by hand as a peer with another schema would)
     * and reads a Signal back.
     */
    private static Signal readWritten(TProtocolFactory factory, Writer writer) throws TException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writer.write(factory.getProtocol(new TIOStreamTransport(out)));
        Signal back = new Signal();
        // Reading with the same factory that wrote is what makes the bytes parse.
        new TDeserializer(factory).deserialize(back, out.toByteArray());
        return back;
    }

    /**
     * The field header is taken as given, so a test can pair an id with a type or value that
     * disagrees with Signal's schema.
     */
    private static Writer union(TField field, Writer value) {
        return oprot -> {
            oprot.writeStructBegin(new TStruct("Signal"));
            oprot.writeFieldBegin(field);
            value.write(oprot);
            oprot.writeFieldEnd();
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        };
    }

    /** A struct with one i32 field, which none of the signal structs has. */
    private static void writeStructWithField(TProtocol oprot) throws TException {
        oprot.writeStructBegin(new TStruct("Richer"));
        // The id and the value 7 only need to be something the reader has to skip over.
        oprot.writeFieldBegin(new TField("extra", TType.I32, (short) 1));
        oprot.writeI32(7);
        oprot.writeFieldEnd();
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    @Test
    void buildsOneArmAndAnotherArmReplacesIt() {
        assertEquals(Signal._Fields.INIT, Signal.init(new InitSignal()).getSetField());
        assertEquals(Signal._Fields.TIMEOUT, new Signal(Signal._Fields.TIMEOUT, new TimeoutSignal()).getSetField());
        Signal signal = Signal.timeout(new TimeoutSignal());
        // Setting a second arm replaces the first, so getSetField reports the latest one.
        signal.setNotification(new NotificationSignal());
        assertEquals(Signal._Fields.NOTIFICATION, signal.getSetField());
        signal.setFieldValue(Signal._Fields.INIT, new InitSignal());
        assertEquals(Signal._Fields.INIT, signal.getSetField());
    }

    @Test
    void readsTheArmItHolds() {
        TimeoutSignal value = new TimeoutSignal();
        Signal signal = Signal.timeout(value);
        assertTrue(signal.isSetTimeout());
        assertFalse(signal.isSetInit() || signal.isSetNotification());
        // Reference checks: both getters return the very object that was stored.
        assertTrue(signal.getTimeout() == value && signal.getFieldValue() == value);
    }

    @Test
    void roundTripsOverFieldTaggedProtocols() throws TException {
        for (TProtocolFactory factory : FIELD_TAGGED) {
            for (Signal signal : oneOfEachArm()) {
                // The message names the factory and signal, so a failure shows which pair broke.
                assertEquals(signal, readWritten(factory, signal::write), factory + " " + signal);
            }
        }
    }

    @Test
    void roundTripsOverTupleProtocol() throws TException {
        for (Signal signal : oneOfEachArm()) {
            assertEquals(signal, readWritten(new TTupleProtocol.Factory(), signal::write));
        }
    }

    @Test
    void roundTripsThroughJavaSerialization() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // All three go into one stream and are read back below in the same order.
            for (Signal signal : oneOfEachArm()) {
                out.writeObject(signal);
            }
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            for (Signal signal : oneOfEachArm()) {
                assertEquals(signal, in.readObject());
            }
        }
    }

    @Test
    void copiesIntoSeparateObjects() {
        Signal signal = Signal.notification(new NotificationSignal());
        for (Signal copy : List.of(signal.deepCopy(), new Signal(signal))) {
            assertEquals(signal, copy);
            // NotificationSignal.deepCopy always returns a new object, so the copy's arm value is
            // not the original's even though the struct has no fields.
            assertNotSame(signal.getNotification(), copy.getNotification());
        }
    }

    @Test
    void comparesByArmAndHashesEqualSignalsAlike() {
        List<Signal> arms = oneOfEachArm();
        for (int i = 0; i < arms.size(); i++) {
            // A second call gives a distinct instance equal to arms.get(i).
            Signal same = oneOfEachArm().get(i);
            assertEquals(arms.get(i), same);
            assertEquals(0, arms.get(i).compareTo(same));
            assertEquals(arms.get(i).hashCode(), same.hashCode());
            // Each arm struct compares as 0 and hashes to 1, so the order INIT < TIMEOUT <
            // NOTIFICATION and the differing hashes must come from the arm itself.
            if (i > 0) {
                assertNotEquals(arms.get(i - 1), arms.get(i));
                assertTrue(arms.get(i - 1).compareTo(arms.get(i)) < 0);
                assertTrue(arms.get(i).compareTo(arms.get(i - 1)) > 0);
                assertNotEquals(arms.get(i - 1).hashCode(), arms.get(i).hashCode());
            }
        }
    }

    @Test
    void describesItsArms() {
        assertEquals(Signal.metaDataMap, FieldMetaData.getStructMetaDataMap(Signal.class));
        List<Class<?>> classes = List.of(InitSignal.class, TimeoutSignal.class, NotificationSignal.class);
        Signal signal = new Signal();
        for (Signal._Fields field : signal.getFields()) {
            FieldMetaData meta = Signal.metaDataMap.get(field);
            assertEquals(field.getFieldName(), meta.fieldName);
            assertEquals(TType.STRUCT, meta.valueMetaData.type);
            // The list is indexed by ordinal, so its order must match the enum's.
            assertEquals(classes.get(field.ordinal()), ((StructMetaData) meta.valueMetaData).structClass);
            assertEquals(TFieldRequirementType.OPTIONAL, meta.requirementType);
            // Ids run from 1: INIT is 1, TIMEOUT 2, NOTIFICATION 3.
            assertEquals(field.ordinal() + 1, field.getThriftFieldId());
            assertEquals(field, Signal._Fields.findByName(field.getFieldName()));
            assertEquals(field, Signal._Fields.findByThriftId(field.getThriftFieldId()));
            assertEquals(field, Signal._Fields.findByThriftIdOrThrow(field.getThriftFieldId()));
            assertEquals(field, signal.fieldForId(field.getThriftFieldId()));
        }
        assertEquals("<Signal init:InitSignal()>", Signal.init(new InitSignal()).toString());
    }

    @Test
    void unknownIdsAndNamesFindNoArm() {
        // Id 4 is one past the last arm.
        assertNull(Signal._Fields.findByThriftId(4));
        assertNull(new Signal().fieldForId(4));
        assertNull(Signal._Fields.findByName("alarm"));
        assertThrows(IllegalArgumentException.class, () -> Signal._Fields.findByThriftIdOrThrow(4));
    }

    @Test
    void rejectsNullAndValuesOfAnotherArm() {
        // The null check names the arm in its message.
        NullPointerException npe = assertThrows(NullPointerException.class, () -> Signal.init(null));
        assertEquals("_Fields.INIT", npe.getMessage());
        assertThrows(NullPointerException.class, () -> new Signal().setTimeout(null));
        assertThrows(NullPointerException.class, () -> new Signal().setNotification(null));
        ClassCastException cce = assertThrows(ClassCastException.class,
                () -> new Signal(Signal._Fields.INIT, new TimeoutSignal()));
        assertEquals("Was expecting value of type InitSignal for field 'init', but got TimeoutSignal",
                cce.getMessage());
        assertThrows(ClassCastException.class,
                () -> new Signal().setFieldValue(Signal._Fields.TIMEOUT, new NotificationSignal()));
        assertThrows(ClassCastException.class,
                () -> new Signal().setFieldValue(Signal._Fields.NOTIFICATION, new InitSignal()));
    }

    @Test
    void getterOfAnotherArmThrows() {
        Signal init = Signal.init(new InitSignal());
        Signal timeout = Signal.timeout(new TimeoutSignal());
        // Each message names both the arm asked for and the arm actually set.
        assertEquals("Cannot get field 'init' because union is currently set to timeout",
                assertThrows(RuntimeException.class, timeout::getInit).getMessage());
        assertEquals("Cannot get field 'timeout' because union is currently set to init",
                assertThrows(RuntimeException.class, init::getTimeout).getMessage());
        assertEquals("Cannot get field 'notification' because union is currently set to init",
                assertThrows(RuntimeException.class, init::getNotification).getMessage());
    }

    @Test
    void fieldTaggedReadSkipsWhatTheSchemaLacks() throws TException {
        for (TProtocolFactory factory : FIELD_TAGGED) {
            // An unknown id 4 carrying a struct is skipped, leaving no arm set.
            Signal unknownArm = readWritten(factory,
                    union(new TField("alarm", TType.STRUCT, (short) 4), SignalTest::writeStructWithField));
            assertNull(unknownArm.getSetField(), factory.toString());
            // A known id 1 with the wrong type, i32 instead of struct, is also skipped rather than
            // read as init.
            Signal notAStruct = readWritten(factory,
                    union(new TField("init", TType.I32, (short) 1), oprot -> oprot.writeI32(7)));
            assertNull(notAStruct.getSetField(), factory.toString());
            for (Signal signal : oneOfEachArm()) {
                TField arm = new TField(signal.getSetField().getFieldName(), TType.STRUCT,
                        signal.getSetField().getThriftFieldId());
                // Each arm's read skips the extra i32 inside, and since the structs have no fields
                // the result equals the plain signal.
                assertEquals(signal, readWritten(factory, union(arm, SignalTest::writeStructWithField)));
            }
        }
    }

    @Test
    void writingWithNoArmFails() {
        // Binary stands for the tagged protocols here; either way a Signal with no arm must not be
        // written.
        for (TProtocolFactory factory : List.of(FIELD_TAGGED.get(0), new TTupleProtocol.Factory())) {
            assertThrows(TProtocolException.class, () -> new TSerializer(factory).serialize(new Signal()));
        }
    }

    @Test
    void tupleReadRejectsAnUnknownId() {
        TException e = assertThrows(TProtocolException.class,
                () -> readWritten(new TTupleProtocol.Factory(), oprot -> oprot.writeI16((short) 4)));
        assertEquals("Couldn't find a field with field id 4", e.getMessage());
    }
}
