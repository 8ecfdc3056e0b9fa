/*
 * Converts a node configuration, meaning an initial state and its rules, to a compact byte form
 * and back, and separately packs arrays of external messages as length-prefixed ASCII fields. A
 * configuration is written as a marker byte, a 16-bit length, a block of rules grouped by initial
 * state, and then a table of strings. Messages in the block refer to strings and states by
 * one-byte indexes into tables held by the instance. The encoder fills these tables while writing
 * rules, so the string table can only be emitted after the block, and the decoder must read it
 * before resolving any message. Each static entry point uses a fresh instance, so indexes start at
 * zero.
 */
package salt.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import salt.SALTMessage;
import salt.SALTRule;
import salt.SALTState;

public class CompactParsing
{

    /**
     * Interning table used in both directions: when encoding, a string's position is the one-byte
     * index written for it; when decoding, it is filled from the trailing table and looked up by
     * those bytes.
     */
    private List<String>                strings;
    /**
     * Names of states in the order they were first written; a name's position is the byte emitted
     * for that state. Only the encoder fills it.
     */
    private List<String> states;

    /**
     * Returns the existing index of a string or appends it. Indexes run from 0 to 255, so the
     * 257th distinct string fails. A string over 255 characters also fails, because its length
     * must fit the table's one-byte prefix. Duplicates reuse the first index, so "push" used as
     * both input and output is stored once.
     */
    private byte getString(String str)
    {
        int id = strings.indexOf(str);
        if (id == -1)
        {
            id = strings.size();

            if (id > 0xFF) throw new OutOfMemoryError("Too much strings");
            if (str.length() > 0xFF) throw new OutOfMemoryError("String is too long");

            strings.add(str);
        }

        return (byte) (id & 0xFF);
    }

    /**
     * Writes the table in index order, each entry as a one-byte length followed by its bytes, so
     * the decoder rebuilds the same positions by appending.
     */
    private void createStrings(DataOutput output)
        throws IOException
    {
        for (int i = 0; i < strings.size(); i++)
        {
            // US-ASCII gives one byte a character, and a surrogate pair is one character: the
            // length written is the byte count.
            byte[] bytes = strings.get(i).getBytes("US-ASCII");
            output.writeByte(bytes.length & 0xFF);
            output.write(bytes);
        }
    }

    /**
     * Masks with 0xFF so that a byte such as -1 selects entry 255 rather than a negative index. An
     * index past the table raises IndexOutOfBoundsException, which the static parser catches.
     */
    private String getString(byte id)
    {
        return strings.get(id & 0xFF);
    }

    /**
     * Reads entries until the stream has nothing left, so the table must be the last thing in the
     * data. A truncated entry makes readFully throw EOFException.
     */
    private void parseStrings(DataInputStream stream)
        throws IOException
    {
        while (stream.available() != 0)
        {
            byte[] buffer = new byte[stream.readUnsignedByte()];
            stream.readFully(buffer);
            strings.add(new String(buffer, "US-ASCII"));
        }
    }

    /**
     * Same interning as for strings, but keyed by the state's name and limited to 256 distinct
     * states. The names themselves are not written anywhere.
     */
    private byte getState(SALTState state)
    {
        String stateName = state.get();
        int id = states.indexOf(stateName);
        if (id == -1)
        {
            id = states.size();

            if (id > 0xFF) throw new OutOfMemoryError("Too much states");

            states.add(stateName);
        }

        return (byte) (id & 0xFF);
    }

    /**
     * Builds a state named by the decimal text of the signed index byte, so index 0 gives "0" and
     * index 200 gives "-56". Decoded states are told apart by index, not by their encoded names.
     */
    private SALTState getState(byte id)
    {
        return new SALTState(String.valueOf(id));
    }

    /**
     * A null message is a single zero byte. Otherwise the message is a header byte, the message
     * string index and one index per parameter. Parameters are capped at 63 because only six bits
     * hold their count.
     */
    private void createMessage(DataOutput output, SALTMessage msg)
        throws IOException
    {
        if (msg == null)
        {
            output.writeByte(0);
        }
        else
        {
            if (msg.getParameters().length > 0x3F) throw new IllegalArgumentException("Too many parameters");

            int cat = 0;
            switch (msg.getCategory())
            {
                case MESSAGE_CATEGORY_EXTERNAL:
                    cat = 1;
                    break;
                case MESSAGE_CATEGORY_HARDWARE:
                    cat = 2;
                    break;
                case MESSAGE_CATEGORY_LOGIC:
                    cat = 3;
                    break;
            }

            // Category in the top two bits, parameter count in the low six
            int header = ((cat & 0x03) << 6) | (msg.getParameters().length & 0x3F);

            // For example, a hardware message with one parameter gives (2 << 6) | 1 = 0x81, and an
            // external one with none gives 0x40.
            output.writeByte(header);
            output.writeByte(getString(msg.getMessage()));
            for (String param : msg.getParameters())
                output.writeByte(getString(param));
        }
    }

    /**
     * Reverses createMessage: the top two bits pick the category, with zero meaning no message,
     * and the low six bits give how many parameter indexes follow the message index. The direction
     * is not encoded, so the caller supplies it.
     */
    private SALTMessage parseMessage(SALTMessage.MessageWay way, DataInput input)
        throws IOException
    {
        SALTMessage.MessageCategory cat = null;
        byte header = input.readByte();

        // The byte is signed, so shifting 0x81 (-127) right by six gives -2; masking with 0x03
        // restores 2, the hardware category.
        switch ((header >> 6) & 0x03)
        {
            case 0:
                return null;
            case 1:
                cat = SALTMessage.MessageCategory.MESSAGE_CATEGORY_EXTERNAL;
                break;
            case 2:
                cat = SALTMessage.MessageCategory.MESSAGE_CATEGORY_HARDWARE;
                break;
            case 3:
                cat = SALTMessage.MessageCategory.MESSAGE_CATEGORY_LOGIC;
                break;
            default:
                throw new IOException();
        }

        String[] parameters = new String[header & 0x3F];
        String message = getString(input.readByte());

        for (int i = 0; i < parameters.length; i++)
            parameters[i] = getString(input.readByte());

        return new SALTMessage(way, cat, message, parameters);
    }

    /**
     * Writes a rule as its input message, final state index, output count and output messages. The
     * initial state is left out because the rule sits in a group headed by that state.
     */
    private void createRule(DataOutput output, SALTRule rule)
        throws IOException
    {
        createMessage(output, rule.getInput().getInput());
        output.writeByte(getState(rule.getOutput().getFinalState()));
        SALTMessage[] outputs = rule.getOutput().getOutputs();

        // More than 255 outputs would not fit the count byte.
        if (outputs.length > 0xFF) throw new OutOfMemoryError("Too much output messages");

        output.writeByte(outputs.length & 0xFF);
        for (SALTMessage msg : outputs)
            createMessage(output, msg);
    }

    /**
     * The group's state byte is passed in and decoded for each rule. The input message is read as
     * an input and every output as an output, in the order createRule wrote them.
     */
    private SALTRule parseRule(byte state, DataInput input)
        throws IOException
    {
        SALTState initialState = getState(state);
        SALTMessage inputMessage = parseMessage(SALTMessage.MessageWay.MESSAGE_WAY_INPUT, input);
        SALTState finalState = getState(input.readByte());
        int length = input.readUnsignedByte();
        SALTMessage[] outputsMessages = new SALTMessage[length];
        for (int i = 0; i < length; i++)
            outputsMessages[i] = parseMessage(SALTMessage.MessageWay.MESSAGE_WAY_OUTPUT, input);

        return new SALTRule(initialState, inputMessage, finalState, outputsMessages);
    }

    /**
     * Writes the rule block into a temporary buffer first, because its length must precede it as
     * an unsigned short and is only known after encoding. The block begins with the initial state
     * index, then holds, for each group, a state byte, a rule count and the rules.
     */
    private void createConfiguration(DataOutputStream output, CompactNodeConfiguration configuration)
        throws IOException
    {
        ByteArrayOutputStream temp = new ByteArrayOutputStream();
        DataOutputStream streamTemp = new DataOutputStream(temp);

        // Rules are grouped with SALTState as a HashMap key, so grouping depends on that type's
        // equality. Group order in the output follows the map's iteration order rather than the
        // input order, while rules within a group keep their order.
        HashMap<SALTState, List<SALTRule>> rules = new HashMap<SALTState, List<SALTRule>>();

        streamTemp.writeByte(getState(configuration.initial));

        for (SALTRule rule : configuration.rules)
        {
            if (!rules.containsKey(rule.getInput().getInitialState()))
            {
                rules.put(rule.getInput().getInitialState(), new ArrayList<SALTRule>());
            }

            rules.get(rule.getInput().getInitialState()).add(rule);
        }

        for (Map.Entry<SALTState, List<SALTRule>> entry : rules.entrySet())
        {
            streamTemp.writeByte(getState(entry.getKey()));

            // A group of more than 255 rules would overflow the count byte.
            if (entry.getValue().size() > 0xFF) throw new OutOfMemoryError("Too much rules");

            streamTemp.writeByte(entry.getValue().size() & 0xFF);

            for (SALTRule rule : entry.getValue())
            {
                createRule(streamTemp, rule);
            }
        }

        int length = temp.size();

        // The two-byte prefix limits the block to 65535 bytes.
        if(length > 0xFFFF) throw new OutOfMemoryError("Too much data");

        output.writeShort(length & 0xFFFF);
        temp.writeTo(output);

        // Strings go last because createRule interned them while writing the block above; a table
        // written earlier would lack them.
        createStrings(output);
    }

    /**
     * Encodes with a fresh instance so that string and state indexes start at zero. The leading
     * 0x63 byte is skipped without a check by the static parser. Returns null if writing fails.
     */
    public static byte[] createConfiguration(CompactNodeConfiguration configuration)
    {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(buffer);
        CompactParsing parser = new CompactParsing();

        try
        {
            output.writeByte(0x63);
            parser.createConfiguration(output, configuration);
        }
        catch (IOException e)
        {
            return null;
        }


        return buffer.toByteArray();
    }

    /**
     * Expects the stream to be positioned just after the marker byte. It reads the whole block
     * into memory, then the string table that follows it, and only then decodes the block, since
     * messages name strings by index. Rule groups are read until the block is exhausted.
     */
    public CompactNodeConfiguration parseConfiguration(DataInputStream input)
        throws IOException
    {
        CompactNodeConfiguration configuration = new CompactNodeConfiguration();
        int length = input.readUnsignedShort();
        byte[] rules = new byte[length];

        // A single read may return fewer bytes than requested; a shorter result is treated as
        // truncated data.
        if (input.read(rules) < length)
            throw new IOException();

        parseStrings(input);

        ByteArrayInputStream rulesStream = new ByteArrayInputStream(rules);
        DataInputStream rulesInput = new DataInputStream(rulesStream);

        configuration.initial = getState(rulesInput.readByte());

        while (rulesInput.available() > 0)
        {
            byte state = rulesInput.readByte();
            int rulesNumber = rulesInput.readUnsignedByte();

            for (int i = 0; i < rulesNumber; i++)
            {
                configuration.rules.add(parseRule(state, rulesInput));
            }
        }

        return configuration;
    }

    /**
     * Discards the first byte, then decodes. Any IOException or out-of-range string index leaves
     * the result null, so callers get null for bad data.
     */
    public static CompactNodeConfiguration parseConfiguration(byte[] data)
    {
        ByteArrayInputStream buffer = new ByteArrayInputStream(data);
        DataInputStream input = new DataInputStream(buffer);
        CompactParsing parser = new CompactParsing();
        CompactNodeConfiguration configuration = null;

        try
        {
            input.readByte();

            configuration = parser.parseConfiguration(input);
        }
        catch (IOException | IndexOutOfBoundsException e)
        {

        }

        return configuration;
    }


    /**
     * Writes each message as a parameter count, a name length followed by the name, and a
     * length-prefixed field per parameter, all with one-byte lengths. A message whose name,
     * parameter count or any parameter exceeds 255 is left out rather than causing a failure, so
     * the output may hold fewer messages than were given.
     */
    public static byte[] createExternalMessages(SALTMessage[] messages)
    {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(buffer);

        try
        {
            for (SALTMessage msg : messages)
            {
                boolean treatMessage = true;
                if (msg.getMessage().length() > 0xFF || msg.getParameters().length > 0xFF)
                    continue;

                for (String param : msg.getParameters())
                {
                    if (param.length() > 0xFF)
                    {
                        treatMessage = false;
                        break;
                    }
                }

                if (treatMessage)
                {
                    output.writeByte(msg.getParameters().length);
                    byte[] name = msg.getMessage().getBytes("US-ASCII");
                    output.writeByte(name.length);
                    output.write(name);
                    for (String param : msg.getParameters())
                    {
                        byte[] bytes = param.getBytes("US-ASCII");
                        output.writeByte(bytes.length);
                        output.write(bytes);
                    }
                }
            }
        }
        catch (IOException e)
        {
            return null;
        }


        return buffer.toByteArray();
    }

    /**
     * Reads records in the format written by createExternalMessages until the data is exhausted.
     * Category and direction are not stored, so every result is an external input message. A
     * record cut short raises EOFException and gives a null result.
     */
    public static SALTMessage[] parseExternalMessages(byte[] data)
    {
        ByteArrayInputStream buffer = new ByteArrayInputStream(data);
        DataInputStream input = new DataInputStream(buffer);
        ArrayList<SALTMessage> ret = new ArrayList<SALTMessage>();

        try
        {
            while(input.available() > 0) {
                String[] params = new String[input.readUnsignedByte()];
                byte[] msgName = new byte[input.readUnsignedByte()];
                input.readFully(msgName);
                for(int i = 0; i < params.length; i++) {
                    byte[] param = new byte[input.readUnsignedByte()];
                    input.readFully(param);
                    params[i] = new String(param, "US-ASCII");
                }
                
                ret.add(new SALTMessage(SALTMessage.MessageWay.MESSAGE_WAY_INPUT, SALTMessage.MessageCategory.MESSAGE_CATEGORY_EXTERNAL, new String(msgName, "US-ASCII"), params));
            }
        }
        catch (IOException e)
        {
            return null;
        }


        return ret.toArray(new SALTMessage[0]);
    }

    /**
     * Plain holder that the encoder reads and the decoder fills. The rules list starts empty so
     * that parseConfiguration can append to it.
     */
    public static class CompactNodeConfiguration
    {
        public SALTState initial;
        public List<SALTRule> rules = new ArrayList<SALTRule>();
    }

    /**
     * Both tables start empty and grow with every call, so if an instance is reused, indexes from
     * one configuration carry into the next.
     */
    public CompactParsing()
    {
        strings = new ArrayList<String>();
        states = new ArrayList<String>();
    }
}
