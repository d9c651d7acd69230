package dev.galmebex.machinegun.stateproc;

import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.annotation.Nullable;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.scheme.TupleScheme;

/**
 * The timeout arm of Signal: a Thrift struct with no fields of its own.
 */
public class TimeoutSignal implements TBase<TimeoutSignal, TimeoutSignal._Fields> {
    private static final TStruct STRUCT_DESC = new TStruct("TimeoutSignal");

    public enum _Fields implements TFieldIdEnum {
        ;

        public short getThriftFieldId() {
            throw new UnsupportedOperationException();
        }

        public String getFieldName() {
            throw new UnsupportedOperationException();
        }
    }

    public TimeoutSignal() {
    }

    /**
     * The copy is a new object; with no fields there is nothing else to copy.
     */
    public TimeoutSignal deepCopy() {
        return new TimeoutSignal();
    }

    public void clear() {
    }

    /**
     * The struct has no fields, so no id names one.
     */
    @Nullable
    public _Fields fieldForId(int fieldId) {
        return null;
    }

    public boolean isSet(_Fields field) {
        throw new IllegalArgumentException("TimeoutSignal has no field " + field);
    }

    public Object getFieldValue(_Fields field) {
        throw new IllegalArgumentException("TimeoutSignal has no field " + field);
    }

    public void setFieldValue(_Fields field, Object value) {
        throw new IllegalArgumentException("TimeoutSignal has no field " + field);
    }

    /**
     * Fields that this struct lacks are skipped up to the stop, so data from a richer schema is
     * read past. The tuple encoding of a struct with no fields is empty, so there nothing is read.
     */
    public void read(TProtocol iprot) throws TException {
        if (iprot.getScheme() == TupleScheme.class) {
            return;
        }
        iprot.readStructBegin();
        TField field = iprot.readFieldBegin();
        while (field.type != TType.STOP) {
            TProtocolUtil.skip(iprot, field.type);
            iprot.readFieldEnd();
            field = iprot.readFieldBegin();
        }
        iprot.readStructEnd();
    }

    public void write(TProtocol oprot) throws TException {
        if (oprot.getScheme() == TupleScheme.class) {
            return;
        }
        oprot.writeStructBegin(STRUCT_DESC);
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    /**
     * Any two instances are equal, as they hold no fields.
     */
    public boolean equals(Object other) {
        return other instanceof TimeoutSignal;
    }

    public int compareTo(TimeoutSignal other) {
        return 0;
    }

    @Override
    public int hashCode() {
        return 1;
    }

    @Override
    public String toString() {
        return "TimeoutSignal()";
    }
}
