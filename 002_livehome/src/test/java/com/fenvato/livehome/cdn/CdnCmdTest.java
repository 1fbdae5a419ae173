/*
 * Unit tests for the relay's pieces, with no sockets: the AT-command parser CdnCmd, the netty
 * decoder MsgDecoderDirect in an EmbeddedChannel, the BitUtils byte helpers and DevicesParser.
 * Each test drives one object directly and checks the reply text or value it returns.
 */
package com.fenvato.livehome.cdn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenvato.livehome.cdn.control.common.BitUtils;
import com.fenvato.livehome.cdn.control.common.CdnCmd;
import com.fenvato.livehome.cdn.control.common.ChannelInfo;
import com.fenvato.livehome.cdn.control.communication.codec.MsgDecoderDirect;
import com.fenvato.livehome.openlife.rule.service.DevicesParser;

import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;

public class CdnCmdTest {

    @Test
    public void loginCommands() {
        // A null channel is enough for the login, exit and non-command lines checked below.
        CdnCmd cmd = new CdnCmd(null);
        assertTrue(cmd.parseAtCommand("AT+WHO=?"));
        assertEquals("AT+RET=mobile,,,SA\r\n", cmd.GetResponse());

        // The lowercase id ab12 is stored as AB12, and every reply ends with CRLF.
        assertTrue(cmd.parseAtCommand("+WHO:ab12,module\r\n"));
        assertEquals("AB12", cmd.GetCdnID());
        assertTrue(cmd.GetCdnActive());
        assertTrue(cmd.GetNeedUpdateStatus());
        assertEquals("+WHO:SUCCEED\r\n", cmd.GetResponse());

        assertTrue(cmd.parseAtCommand("+EXIT"));
        assertFalse(cmd.GetCdnActive());
        // A line that is not an AT command is refused, and so is null.
        assertFalse("a plain line is no AT command", cmd.parseAtCommand("F4F5AA"));
        assertFalse(cmd.parseAtCommand(null));
    }

    @Test
    public void onlineQueryIdAndHeartbeat() {
        CdnCmd phone = new CdnCmd(new EmbeddedChannel());
        // The queried address is upper-cased too. With no device channel set, the answer is
        // +ONLINE:0.
        assertTrue(phone.parseAtCommand("AT+ONLINE=dev1,?\r\n"));
        assertEquals("DEV1", phone.GetDeviceAddress());
        assertEquals("+ONLINE:0\r\n", phone.GetResponse());
        assertTrue(phone.GetNeedFindDevice());
        // The find-device flag is cleared by reading it, so a second call returns false.
        assertFalse("the device is looked up once a query", phone.GetNeedFindDevice());

        ChannelInfo module = new ChannelInfo();
        phone.SetDeviceChannel(module);
        // Once a module's ChannelInfo is set, the same query is answered with 1 and the phone
        // counts as online.
        assertTrue(phone.packResponOnlineCommand());
        assertEquals("+ONLINE:1\r\n", phone.GetResponse());
        assertTrue(phone.GetCdnOnline());

        assertTrue(phone.parseAtCommand("AT+CDNGETID=?"));
        assertEquals("+CDNGETID:1\r\n", phone.GetResponse());
        // Ids are counted per module: the first phone on it gets 1, a second CdnCmd on the same
        // module gets 2, and the module's hashmap then holds two entries.
        CdnCmd second = new CdnCmd(new EmbeddedChannel());
        second.SetDeviceChannel(module);
        assertEquals("+CDNGETID:2\r\n", second.packIdCommand());
        assertEquals(2, module.hashmap.size());

        assertTrue(phone.parseAtCommand("AT+XMHB=1"));
        assertEquals("+XMHB:1\r\n", phone.GetResponse());
        // A phone's +ONLINE:0 line turns its online flag off.
        assertTrue(phone.parseAtCommand("+ONLINE:0"));
        assertFalse(phone.GetCdnOnline());
    }

    @Test
    public void moduleFramesWithTheF4F5HeadBecomeHexText() {
        EmbeddedChannel channel = new EmbeddedChannel(new MsgDecoderDirect());
        // Each of the four bytes becomes two uppercase hex digits: F4 F5 0A FB gives "F4F50AFB".
        channel.writeInbound(Unpooled.wrappedBuffer(new byte[] {(byte) 0xF4, (byte) 0xF5, 0x0A, (byte) 0xFB}));
        assertEquals("F4F50AFB", new String((byte[]) channel.readInbound(), StandardCharsets.UTF_8));
        // Input without the F4F5 head passes through as the same text.
        channel.writeInbound(Unpooled.wrappedBuffer("+XMHB:1".getBytes(StandardCharsets.UTF_8)));
        assertEquals("+XMHB:1", new String((byte[]) channel.readInbound(), StandardCharsets.UTF_8));
        channel.writeInbound(Unpooled.wrappedBuffer(new byte[] {(byte) 0xF4, (byte) 0xF5}));
        assertNull("two bytes are too short for a frame", channel.readInbound());
    }

    @Test
    public void bitHelpers() {
        // The two bytes land in the high half of the int: {1, 2} gives 0x01020000.
        assertEquals(0x01020000, BitUtils.byteArrayToShort(new byte[] {1, 2}));
        assertEquals(258, BitUtils.byteArrayToInt(BitUtils.intToByteArray(258)));
        assertEquals("0AFF", BitUtils.binaryToHexString(new byte[] {0x0A, (byte) 0xFF}));
        assertArrayEquals(new byte[] {0x0A, (byte) 0xFF}, BitUtils.hexStringToBinary("0AFF"));
        // 258 is 0x0102, and the low byte comes first: {2, 1, 0, 0, 0, 0, 0, 0}.
        assertArrayEquals(new byte[] {2, 1, 0, 0, 0, 0, 0, 0}, BitUtils.longToByteArry(258L));
    }

    @Test
    public void devicesParserMarksTheCommandAsParsed() {
        DevicesParser parser = new DevicesParser();
        JSONObject resp = new JSONObject().put("on", true);
        // parseCommand returns a new object with result "success", while parseResult gives "" and
        // queryDeviceStatus gives null.
        JSONObject parsed = parser.parseCommand("DEV1", "set", resp);
        assertEquals("success", parsed.getString("result"));
        assertFalse("the caller's object is left as it was", resp.has("result"));
        assertEquals("", parser.parseResult("DEV1", "anything"));
        assertNull(parser.queryDeviceStatus("DEV1"));
    }
}
