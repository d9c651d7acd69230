/*
 * Represents a Thrift union that holds at most one of three signal payloads, an init, a timeout or
 * a notification struct, and moves it to and from the wire. Instances are built through the static
 * factories or setters, which record the chosen arm and its value in the inherited union state;
 * the getters check that arm before casting. Thrift's union machinery drives serialization: on
 * read it asks this class to map a field id to an arm and decode the struct, and on write it asks
 * for the field descriptor and then the value. Java serialization is routed through the same
 * Thrift encoding.
 */
package dev.galmebex.machinegun.stateproc;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TEnum;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.TFieldRequirementType;
import org.apache.thrift.TUnion;
import org.apache.thrift.annotation.Nullable;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.StructMetaData;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.transport.TIOStreamTransport;

/**
 * The type parameters tie the base union logic to this class and its field enum, so inherited
 * read, write and compare work in terms of these three arms.
 */
public class Signal extends TUnion<Signal, Signal._Fields> {
    /**
     * Filled once in the static block and registered for Signal, so Thrift tooling that looks up
     * metadata by class can find each arm's struct type; the map cannot be modified.
     */
    public static final Map<_Fields, FieldMetaData> metaDataMap;

    /**
     * The struct name is handed to the base class through getStructDesc for protocols that write a
     * struct header.
     */
    private static final TStruct STRUCT_DESC = new TStruct("Signal");

    /**
     * The struct type and the wire id 1 must match the peers' schema, or reads fall back to
     * skipping.
     */
    private static final TField INIT_FIELD_DESC = new TField("init", TType.STRUCT, (short) 1);

    /**
     * Wire id 2 with struct type; on read, a field with id 2 but another type is skipped rather
     * than decoded.
     */
    private static final TField TIMEOUT_FIELD_DESC = new TField("timeout", TType.STRUCT, (short) 2);

    /**
     * Wire id 3 with struct type, checked the same way on read.
     */
    private static final TField NOTIFICATION_FIELD_DESC = new TField("notification", TType.STRUCT, (short) 3);


    /**
     * Binds each arm to its wire id and schema name; the ids here must agree with the descriptors
     * above and with the switch in findByThriftId.
     */
    public enum _Fields implements TFieldIdEnum {
        INIT((short) 1, "init"), TIMEOUT((short) 2, "timeout"), NOTIFICATION((short) 3, "notification");

        private static final Map<String, _Fields> byName;

        static {
            // Built from every constant when the enum loads, so findByName covers all three arms
            // and returns null for any other name.
            byName = new HashMap<>();
            for (_Fields field : EnumSet.allOf(_Fields.class)) {
                byName.put(field.getFieldName(), field);
            }
        }

        private final short _thriftId;
        private final String _fieldName;

        @Nullable
        public static _Fields findByThriftId(int fieldId) {
            switch (fieldId) {
                case 1:
                    return INIT;
                case 2:
                    return TIMEOUT;
                case 3:
                    return NOTIFICATION;
                default:
                    return null;
            }
        }

        /**
         * For callers where an unknown id is an error; for example id 4 raises
         * IllegalArgumentException.
         */
        public static _Fields findByThriftIdOrThrow(int fieldId) {
            _Fields fields = findByThriftId(fieldId);
            if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
            return fields;
        }

        @Nullable
        public static _Fields findByName(String name) {
            return byName.get(name);
        }

        _Fields(short thriftId, String fieldName) {
            this._thriftId = thriftId;
            this._fieldName = fieldName;
        }

        public short getThriftFieldId() {
            return this._thriftId;
        }

        public String getFieldName() {
            return this._fieldName;
        }
    }

    static {
        Map<_Fields, FieldMetaData> tmpMap = new EnumMap<>(_Fields.class);
        // Each arm is optional, and each is described as a struct of its signal class.
        tmpMap.put(_Fields.INIT, new FieldMetaData("init", TFieldRequirementType.OPTIONAL, new StructMetaData(TType.STRUCT, InitSignal.class)));
        tmpMap.put(_Fields.TIMEOUT,
                new FieldMetaData("timeout", TFieldRequirementType.OPTIONAL, new StructMetaData(TType.STRUCT, TimeoutSignal.class)));
        tmpMap.put(_Fields.NOTIFICATION,
                new FieldMetaData("notification",
                        TFieldRequirementType.OPTIONAL,
                        new StructMetaData(TType.STRUCT, NotificationSignal.class)));
        metaDataMap = Collections.unmodifiableMap(tmpMap);
        FieldMetaData.addStructMetaDataMap(Signal.class, metaDataMap);
    }

    public Signal() {
    }

    /**
     * The base constructor routes the pair through checkType, so an arm paired with a value of the
     * wrong class fails here.
     */
    public Signal(_Fields setField, Object value) {
        super(setField, value);
    }

    public Signal(Signal other) {
        super(other);
    }

    /**
     * Relies on the copy constructor, which builds a new union with the same arm as the source.
     */
    public Signal deepCopy() {
        return new Signal(this);
    }

    /**
     * Each factory returns a union with one arm set; a null value fails in the setter.
     */
    public static Signal init(InitSignal value) {
        Signal x = new Signal();
        x.setInit(value);
        return x;
    }

    public static Signal timeout(TimeoutSignal value) {
        Signal x = new Signal();
        x.setTimeout(value);
        return x;
    }

    public static Signal notification(NotificationSignal value) {
        Signal x = new Signal();
        x.setNotification(value);
        return x;
    }


    /**
     * Called by the base class when a value is assigned through the generic field path; the arm
     * decides the only accepted class, and a mismatch raises ClassCastException naming the class
     * actually passed.
     */
    protected void checkType(_Fields setField, Object value) throws ClassCastException {
        switch (setField) {
            case INIT:
                if (value instanceof InitSignal) {
                    return;
                }
                throw new ClassCastException("Was expecting value of type InitSignal for field 'init', but got " +
                        value.getClass().getSimpleName());
            case TIMEOUT:
                if (value instanceof TimeoutSignal) {
                    return;
                }
                throw new ClassCastException("Was expecting value of type TimeoutSignal for field 'timeout', but got " +
                        value.getClass().getSimpleName());
            case NOTIFICATION:
                if (value instanceof NotificationSignal) {
                    return;
                }
                throw new ClassCastException(
                        "Was expecting value of type NotificationSignal for field 'notification', but got " +
                                value.getClass().getSimpleName());
        }
        throw new IllegalArgumentException("Unknown field id " + setField);
    }


    /**
     * Decodes one field after the base class has read its header. Returning null leaves the union
     * without an arm: this happens when the id is unknown or when a known id arrives with a
     * non-struct wire type, and in both cases the field's bytes are skipped so the stream stays
     * aligned for what follows.
     */
    protected Object standardSchemeReadValue(TProtocol iprot, TField field) throws TException {
        _Fields setField = _Fields.findByThriftId(field.id);
        if (setField != null) {
            switch (setField) {
                case INIT:
                    // Example: id 1 arriving as an I32 is skipped and null returned, not parsed as
                    // an InitSignal.
                    if (field.type == INIT_FIELD_DESC.type) {
                        InitSignal init = new InitSignal();
                        init.read(iprot);
                        return init;
                    }
                    TProtocolUtil.skip(iprot, field.type);
                    return null;
                case TIMEOUT:
                    if (field.type == TIMEOUT_FIELD_DESC.type) {
                        TimeoutSignal timeout = new TimeoutSignal();
                        timeout.read(iprot);
                        return timeout;
                    }
                    TProtocolUtil.skip(iprot, field.type);
                    return null;
                case NOTIFICATION:
                    if (field.type == NOTIFICATION_FIELD_DESC.type) {
                        NotificationSignal notification = new NotificationSignal();
                        notification.read(iprot);
                        return notification;
                    }
                    TProtocolUtil.skip(iprot, field.type);
                    return null;
                default:
                    // Only reachable if a constant is added to _Fields without a matching case
                    // here.
                    throw new IllegalStateException("setField wasn't null, but didn't match any of the case statements!");
            }
        }
        // Skipping is needed for unknown ids too; otherwise the next read would start inside this
        // field's payload.
        TProtocolUtil.skip(iprot, field.type);
        return null;
    }


    /**
     * Writes only the payload; the base class writes the field header from getFieldDesc before
     * calling this. The casts hold because the setters and checkType keep the value's class
     * matched to the set arm.
     */
    protected void standardSchemeWriteValue(TProtocol oprot) throws TException {
        switch (this.setField_) {
            case INIT:
                InitSignal init = (InitSignal) this.value_;
                init.write(oprot);
                return;
            case TIMEOUT:
                TimeoutSignal timeout = (TimeoutSignal) this.value_;
                timeout.write(oprot);
                return;
            case NOTIFICATION:
                NotificationSignal notification = (NotificationSignal) this.value_;
                notification.write(oprot);
                return;
        }
        throw new IllegalStateException("Cannot write union with unknown field " + this.setField_);
    }


    /**
     * The tuple encoding carries only the id, with no wire type to check, so the struct is read
     * directly; an unknown id is a protocol error rather than a skip because there is no type to
     * skip by.
     */
    protected Object tupleSchemeReadValue(TProtocol iprot, short fieldID) throws TException {
        _Fields setField = _Fields.findByThriftId(fieldID);
        if (setField != null) {
            switch (setField) {
                case INIT:
                    InitSignal init = new InitSignal();
                    init.read(iprot);
                    return init;
                case TIMEOUT:
                    TimeoutSignal timeout = new TimeoutSignal();
                    timeout.read(iprot);
                    return timeout;
                case NOTIFICATION:
                    NotificationSignal notification = new NotificationSignal();
                    notification.read(iprot);
                    return notification;
                default:
                    throw new IllegalStateException("setField wasn't null, but didn't match any of the case statements!");
            }
        }
        throw new TProtocolException("Couldn't find a field with field id " + fieldID);
    }


    /**
     * Writes the same payload as the standard scheme; the base class emits the field id before it.
     */
    protected void tupleSchemeWriteValue(TProtocol oprot) throws TException {
        switch (this.setField_) {
            case INIT:
                InitSignal init = (InitSignal) this.value_;
                init.write(oprot);
                return;
            case TIMEOUT:
                TimeoutSignal timeout = (TimeoutSignal) this.value_;
                timeout.write(oprot);
                return;
            case NOTIFICATION:
                NotificationSignal notification = (NotificationSignal) this.value_;
                notification.write(oprot);
                return;
        }
        throw new IllegalStateException("Cannot write union with unknown field " + this.setField_);
    }


    /**
     * Supplies the header the base class writes for the set arm, and the name used in the getters'
     * error messages.
     */
    protected TField getFieldDesc(_Fields setField) {
        switch (setField) {
            case INIT:
                return INIT_FIELD_DESC;
            case TIMEOUT:
                return TIMEOUT_FIELD_DESC;
            case NOTIFICATION:
                return NOTIFICATION_FIELD_DESC;
        }
        throw new IllegalArgumentException("Unknown field id " + setField);
    }


    protected TStruct getStructDesc() {
        return STRUCT_DESC;
    }


    /**
     * Used by the base class after a value is read to record which arm is set; an unknown id
     * throws rather than yielding null.
     */
    protected _Fields enumForId(short id) {
        return _Fields.findByThriftIdOrThrow(id);
    }


    /**
     * Returns the constants in declaration order, which is also ascending wire-id order.
     */
    public _Fields[] getFields() {
        return Signal._Fields.values();
    }


    public Map<_Fields, FieldMetaData> getFieldMetaData() {
        return metaDataMap;
    }

    /**
     * The lenient lookup: unknown ids give null instead of an exception.
     */
    @Nullable
    public _Fields fieldForId(int fieldId) {
        return _Fields.findByThriftId(fieldId);
    }

    /**
     * Reading an arm that is not set throws with the set arm's name, so calling getInit on a
     * timeout union reports 'timeout'.
     */
    public InitSignal getInit() {
        if (getSetField() == _Fields.INIT) {
            return (InitSignal) getFieldValue();
        }
        throw new RuntimeException("Cannot get field 'init' because union is currently set to " + getFieldDesc(
                getSetField()).name);
    }

    /**
     * Switches the union to this arm, replacing any previous one; null raises NullPointerException
     * whose message names the arm.
     */
    public void setInit(InitSignal value) {
        this.setField_ = _Fields.INIT;
        this.value_ = Objects.requireNonNull(value, "_Fields.INIT");
    }

    public TimeoutSignal getTimeout() {
        if (getSetField() == _Fields.TIMEOUT) {
            return (TimeoutSignal) getFieldValue();
        }
        throw new RuntimeException("Cannot get field 'timeout' because union is currently set to " + getFieldDesc(
                getSetField()).name);
    }

    public void setTimeout(TimeoutSignal value) {
        this.setField_ = _Fields.TIMEOUT;
        this.value_ = Objects.requireNonNull(value, "_Fields.TIMEOUT");
    }

    public NotificationSignal getNotification() {
        if (getSetField() == _Fields.NOTIFICATION) {
            return (NotificationSignal) getFieldValue();
        }
        throw new RuntimeException("Cannot get field 'notification' because union is currently set to " + getFieldDesc(
                getSetField()).name);
    }

    public void setNotification(NotificationSignal value) {
        this.setField_ = _Fields.NOTIFICATION;
        this.value_ = Objects.requireNonNull(value, "_Fields.NOTIFICATION");
    }

    /**
     * Tests the arm without the exception getInit throws on a mismatch.
     */
    public boolean isSetInit() {
        return (this.setField_ == _Fields.INIT);
    }

    public boolean isSetTimeout() {
        return (this.setField_ == _Fields.TIMEOUT);
    }

    public boolean isSetNotification() {
        return (this.setField_ == _Fields.NOTIFICATION);
    }

    public boolean equals(Object other) {
        if (other instanceof Signal) {
            return equals((Signal) other);
        }
        return false;
    }

    /**
     * Two unions are equal only when the same arm is set and the two arm values are equal.
     */
    public boolean equals(Signal other) {
        return (other != null && getSetField() == other.getSetField() && getFieldValue().equals(other.getFieldValue()));
    }

    /**
     * Orders first by which arm is set, in _Fields declaration order, so any init union sorts
     * before any timeout union; only unions on the same arm go on to compare their values.
     */
    public int compareTo(Signal other) {
        int lastComparison = TBaseHelper.compareTo(getSetField(), other.getSetField());
        if (lastComparison == 0) {
            return TBaseHelper.compareTo(getFieldValue(), other.getFieldValue());
        }
        return lastComparison;
    }

    @Override
    public int hashCode() {
        // Mixes in the class name and the arm's wire id as well as the value, so equal payload
        // objects held in different arms hash differently; an unset union hashes only the class
        // name. Enum values contribute their integer value.
        List<Object> list = new ArrayList<>();
        list.add(this.getClass().getName());
        TFieldIdEnum setField = getSetField();
        if (setField != null) {
            list.add(setField.getThriftFieldId());
            Object value = getFieldValue();
            if (value instanceof TEnum) {
                list.add(((TEnum) getFieldValue()).getValue());
            } else {
                list.add(value);
            }
        }
        return list.hashCode();
    }

    /**
     * Java serialization writes the Thrift compact encoding of the union instead of default field
     * serialization; TException is wrapped as IOException to fit the serialization method's
     * signature.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        try {
            write(new TCompactProtocol(new TIOStreamTransport(out)));
        } catch (TException te) {
            throw new IOException(te);
        }
    }

    /**
     * Rebuilds the union by decoding the compact encoding written by writeObject, so both sides
     * must use that same protocol.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        try {
            read(new TCompactProtocol(new TIOStreamTransport(in)));
        } catch (TException te) {
            throw new IOException(te);
        }
    }
}
