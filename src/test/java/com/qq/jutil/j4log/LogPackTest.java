/*
 * Round-trip tests for LogPack's wire format. Each test fills a packc or reply object, encodes it,
 * and compares the bytes with a hand-written layout. It then decodes the bytes into a fresh object
 * and checks every field. The encode helper trims the buffer to the size Encode returns. The
 * decode helper also requires Decode to consume every byte and the Len header to equal the packet
 * length. The nested Rules class pins the edge cases: unknown commands, reuse of a decoded object,
 * short buffers, unsigned 2- and 4-byte fields, over-long text and string terminators.
 */
package com.qq.jutil.j4log;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Collections;
import java.util.function.LongSupplier;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

import com.qq.jutil.j4log.LogPack.LogPack_Invalid;
import com.qq.jutil.j4log.LogPack.String_pair;

class LogPackTest
{
	//"日志" in GBK
	private static final byte[] RIZHI = {(byte)0xc8, (byte)0xd5, (byte)0xd6, (byte)0xbe};
	
	/**
	 * Matches the shared Encode/Decode signature of the reply types (buffer, space left after
	 * offset, offset), so assertCount can take them as method references.
	 */
	private interface Codec
	{
		int run(byte[] p_data, int p_size, int offset);
	}
	
	private static byte[] encode(LogPack.packc client)
	{
		// 1 << 17 is 131072 bytes, enough for the largest packet built here: a 40000-byte deflat
		// body plus 17 bytes of header and name.
		byte[] p_data = new byte[1 << 17];
		int size = client.Encode(p_data, p_data.length, 0);
		return Arrays.copyOf(p_data, size);
	}
	
	private static LogPack.packc decode(byte[] wire)
	{
		LogPack.packc server = new LogPack.packc();
		// Decode returns the bytes it consumed. Matching wire.length shows that nothing was left
		// unread.
		assertEquals(wire.length, server.Decode(wire, wire.length, 0));
		// Len is the first header field and counts the whole packet, header included, so it equals
		// the wire length (21 in writeSigle).
		assertEquals(wire.length, server.Len);
		return server;
	}
	
	private static byte[] range(byte[] wire, int from, int to)
	{
		return Arrays.copyOfRange(wire, from, to);
	}
	
	/**
	 * Every reply type carries its count as a 4-byte big-endian unsigned value. 4294967294 is
	 * 0xfffffffe, which is above Integer.MAX_VALUE, so a signed read would give -2 instead.
	 */
	private static void assertCount(Codec encode, Codec decode, LongSupplier decoded)
	{
		byte[] p_data = new byte[4];
		assertEquals(4, encode.run(p_data, 4, 0));
		assertArrayEquals(new byte[] {(byte)0xff, (byte)0xff, (byte)0xff, (byte)0xfe}, p_data);
		assertEquals(4, decode.run(p_data, 4, 0));
		assertEquals(4294967294L, decoded.getAsLong());
	}
	
	@Test
	void writeSigle()
	{
		LogPack.packc client = new LogPack().client;
		client.Ver = 2;
		client.Cmd = LogPack.command.WriteSigle;
		client.Time = 0x01020304;
		client.csWriteSigle.name = "ab";
		client.csWriteSigle.content = "xyz";
		byte[] wire = encode(client);
		// Header is Len (4 bytes, 21), Ver (2 bytes, 2), Cmd (2 bytes, 1 for WriteSigle) and Time
		// (4 bytes, big-endian). Then name and content each follow a 2-byte length: 12 + (2+2) +
		// (2+3) = 21.
		assertArrayEquals(new byte[] {0, 0, 0, 21, 0, 2, 0, 1, 1, 2, 3, 4, 0, 2, 'a', 'b', 0, 3, 'x', 'y', 'z'}, wire);
		
		LogPack.packc server = decode(wire);
		assertEquals(2, server.Ver);
		assertEquals(LogPack.command.WriteSigle, server.Cmd);
		assertEquals(0x01020304, server.Time);
		assertEquals("ab", server.csWriteSigle.name);
		assertEquals("xyz", server.csWriteSigle.content);
	}
	
	@Test
	void writeMulti()
	{
		LogPack.packc client = new LogPack().client;
		client.Cmd = LogPack.command.WriteMulti;
		client.csWriteMulti.name = "n";
		client.csWriteMulti.content.addAll(Arrays.asList("日志", ""));
		byte[] wire = encode(client);
		// 12 header + 3 for name "n" + 2 for the entry count + 8 for "日志" (a 4-byte length plus 4
		// GBK bytes) + 4 for the empty string, which is its length alone, giving 29.
		assertEquals(12 + 3 + 2 + 8 + 4, wire.length);
		// Bytes 15 to 20 are the count 2 and then the first entry's length 4. This shows that
		// lengths count encoded GBK bytes, not Java chars.
		assertArrayEquals(new byte[] {0, 2, 0, 0, 0, 4}, range(wire, 15, 21));
		assertArrayEquals(RIZHI, range(wire, 21, 25));
		
		LogPack.packc server = decode(wire);
		assertEquals("n", server.csWriteMulti.name);
		assertEquals(Arrays.asList("日志", ""), server.csWriteMulti.content);
	}
	
	@Test
	void deflatWriteSigle()
	{
		byte[] raw = {0, (byte)0xff, 0x78, (byte)0x9c};
		LogPack.packc client = new LogPack().client;
		client.Cmd = LogPack.command.DeflatWriteSigle;
		client.csDeflatWriteSigle.name = "n";
		client.csDeflatWriteSigle.content = raw;
		byte[] wire = encode(client);
		// The deflat body is a 2-byte length followed by the raw bytes, copied unchanged. That
		// includes a zero byte, which would end a terminated string.
		assertArrayEquals(new byte[] {0, 4, 0, (byte)0xff, 0x78, (byte)0x9c}, range(wire, 15, 21));
		
		LogPack.packc server = decode(wire);
		assertEquals("n", server.csDeflatWriteSigle.name);
		assertArrayEquals(raw, server.csDeflatWriteSigle.content);
	}
	
	@Test
	void deflatWriteMulti()
	{
		byte[] raw = {0, (byte)0xff, 0x78, (byte)0x9c};
		LogPack.packc client = new LogPack().client;
		client.Cmd = LogPack.command.DeflatWriteMulti;
		client.csDeflatWriteMulti.name = "n";
		client.csDeflatWriteMulti.content = raw;
		byte[] wire = encode(client);
		// The multi deflat command uses exactly the same body layout as the single one.
		assertArrayEquals(new byte[] {0, 4, 0, (byte)0xff, 0x78, (byte)0x9c}, range(wire, 15, 21));
		
		LogPack.packc server = decode(wire);
		assertEquals("n", server.csDeflatWriteMulti.name);
		assertArrayEquals(raw, server.csDeflatWriteMulti.content);
	}
	
	@Test
	void writeSigleWithQQ()
	{
		LogPack.packc client = new LogPack().client;
		client.Cmd = LogPack.command.WriteSigleWithQQ;
		client.csWriteSigleWithQQ.name = "n";
		client.csWriteSigleWithQQ.qq = 300;
		client.csWriteSigleWithQQ.content = "c";
		byte[] wire = encode(client);
		// Body is name with a 2-byte length, qq as 4 bytes (300 is 0x0000012c), then content with
		// a 2-byte length.
		assertArrayEquals(new byte[] {0, 1, 'n', 0, 0, 1, 0x2c, 0, 1, 'c'}, range(wire, 12, 22));
		
		LogPack.packc server = decode(wire);
		assertEquals("n", server.csWriteSigleWithQQ.name);
		assertEquals(300, server.csWriteSigleWithQQ.qq);
		assertEquals("c", server.csWriteSigleWithQQ.content);
	}
	
	@Test
	void writeMultiWithQQ()
	{
		LogPack.packc client = new LogPack().client;
		client.Cmd = LogPack.command.WriteMultiWithQQ;
		client.csWriteMultiWithQQ.name = "n";
		// 4294967295 is the largest 32-bit unsigned value, so it checks that qq survives as an
		// unsigned long.
		for(long qq : new long[] {300, 4294967295L})
		{
			LogPack.MultiContentWithQQ entry = new LogPack.MultiContentWithQQ();
			entry.qq = qq;
			entry.content = "q" + qq;
			client.csWriteMultiWithQQ.content.add(entry);
		}
		byte[] wire = encode(client);
		// After the 2-byte count, each entry is a 4-byte qq followed by content with a 2-byte
		// length. The trailing 0xff is the start of the second qq.
		assertArrayEquals(new byte[] {0, 2, 0, 0, 1, 0x2c, 0, 4, 'q', '3', '0', '0', (byte)0xff}, range(wire, 15, 28));
		
		LogPack.packc server = decode(wire);
		assertEquals("n", server.csWriteMultiWithQQ.name);
		assertEquals(2, server.csWriteMultiWithQQ.content.size());
		assertEquals(300, server.csWriteMultiWithQQ.content.get(0).qq);
		assertEquals("q300", server.csWriteMultiWithQQ.content.get(0).content);
		assertEquals(4294967295L, server.csWriteMultiWithQQ.content.get(1).qq);
		assertEquals("q4294967295", server.csWriteMultiWithQQ.content.get(1).content);
	}
	
	@Test
	void replyCounts()
	{
		LogPack.WriteSigleSC writeSigle = new LogPack.WriteSigleSC(), writeSigleOut = new LogPack.WriteSigleSC();
		writeSigle.count = 4294967294L;
		assertCount(writeSigle::Encode, writeSigleOut::Decode, () -> writeSigleOut.count);
		
		LogPack.WriteMultiSC writeMulti = new LogPack.WriteMultiSC(), writeMultiOut = new LogPack.WriteMultiSC();
		writeMulti.count = 4294967294L;
		assertCount(writeMulti::Encode, writeMultiOut::Decode, () -> writeMultiOut.count);
		
		LogPack.DeflatWriteSigleSC deflatSigle = new LogPack.DeflatWriteSigleSC(), deflatSigleOut = new LogPack.DeflatWriteSigleSC();
		deflatSigle.count = 4294967294L;
		assertCount(deflatSigle::Encode, deflatSigleOut::Decode, () -> deflatSigleOut.count);
		
		LogPack.DeflatWriteMultiSC deflatMulti = new LogPack.DeflatWriteMultiSC(), deflatMultiOut = new LogPack.DeflatWriteMultiSC();
		deflatMulti.count = 4294967294L;
		assertCount(deflatMulti::Encode, deflatMultiOut::Decode, () -> deflatMultiOut.count);
		
		LogPack.WriteSigleWithQQSC sigleWithQQ = new LogPack.WriteSigleWithQQSC(), sigleWithQQOut = new LogPack.WriteSigleWithQQSC();
		sigleWithQQ.count = 4294967294L;
		assertCount(sigleWithQQ::Encode, sigleWithQQOut::Decode, () -> sigleWithQQOut.count);
		
		LogPack.WriteMultiWithQQSC multiWithQQ = new LogPack.WriteMultiWithQQSC(), multiWithQQOut = new LogPack.WriteMultiWithQQSC();
		multiWithQQ.count = 4294967294L;
		assertCount(multiWithQQ::Encode, multiWithQQOut::Decode, () -> multiWithQQOut.count);
	}
	
	@Test
	void multiContent()
	{
		LogPack.MultiContent list = new LogPack.MultiContent();
		list.content.addAll(Arrays.asList("x", "日志"));
		byte[] p_data = new byte[16];
		// 2 for the count + (4+1) for "x" + (4+4) for "日志" = 15. The 16-byte buffer shows that
		// Encode returns the bytes used, not the space offered.
		assertEquals(15, list.Encode(p_data, p_data.length, 0));
		assertArrayEquals(new byte[] {0, 2, 0, 0, 0, 1, 'x', 0, 0, 0, 4}, range(p_data, 0, 11));
		
		LogPack.MultiContent decoded = new LogPack.MultiContent();
		assertEquals(15, decoded.Decode(p_data, 15, 0));
		assertEquals(Arrays.asList("x", "日志"), decoded.content);
	}
	
	@Test
	void stringFields()
	{
		byte[] p_data = new byte[32];
		// Starting at offset 1 checks that each helper honours its offset and leaves byte 0
		// untouched. Each call passes only the space left after the offset.
		int offset = 1;
		offset += LogPack.encode_str(p_data, "abc", p_data.length - offset, offset);
		offset += LogPack.encode_str1(p_data, "日志", p_data.length - offset, offset);
		offset += LogPack.encode_str2(p_data, "x", p_data.length - offset, offset);
		offset += LogPack.encode_str4(p_data, "yz", p_data.length - offset, offset);
		// encode_str ends "abc" with a zero byte (4 bytes). The str1, str2 and str4 forms put a
		// 1-, 2- or 4-byte length first. The total is 1 + 4 + 5 + 3 + 6 = 19.
		assertArrayEquals(new byte[] {0, 'a', 'b', 'c', 0, 4, RIZHI[0], RIZHI[1], RIZHI[2], RIZHI[3], 0, 1, 'x', 0, 0, 0, 2, 'y', 'z'}, range(p_data, 0, offset));
		
		// The size argument is the space after the offset (32 - 1 = 31, 32 - 5 = 27, and so on).
		// len reports the bytes consumed, including the prefix or terminator.
		String_pair spair = LogPack.decode_str(p_data, 31, 1);
		assertEquals("abc", spair.s);
		assertEquals(4, spair.len);
		spair = LogPack.decode_str1(p_data, 27, 5);
		assertEquals("日志", spair.s);
		assertEquals(5, spair.len);
		spair = LogPack.decode_str2(p_data, 22, 10);
		assertEquals("x", spair.s);
		assertEquals(3, spair.len);
		spair = LogPack.decode_str4(p_data, 19, 13);
		assertEquals("yz", spair.s);
		assertEquals(6, spair.len);
	}
	
	@Test
	void byteOrderAndUnsigned()
	{
		byte[] p_data = new byte[10];
		LogPack.h2n_16(p_data, (short)0x1234, 0);
		LogPack.h2n_32(p_data, 0x89abcdef, 2);
		LogPack.h2n_unsigned_32(p_data, 4294967295L, 6);
		// All values are big-endian. The unsigned 4294967295 writes four 0xff bytes.
		assertArrayEquals(new byte[] {0x12, 0x34, (byte)0x89, (byte)0xab, (byte)0xcd, (byte)0xef, -1, -1, -1, -1}, p_data);
		assertEquals(0x1234, LogPack.n2h_16(p_data, 0));
		assertEquals(0x89abcdef, LogPack.n2h_32(p_data, 2));
		// The same four 0xff bytes read back as -1 through the signed n2h_32 and as 4294967295
		// through n2h_unsigned_32.
		assertEquals(-1, LogPack.n2h_32(p_data, 6));
		assertEquals(4294967295L, LogPack.n2h_unsigned_32(p_data, 6));
		assertEquals(255, LogPack.toUnsignedByte((byte)-1));
		assertEquals(65535, LogPack.toUnsignedShort((short)-1));
	}
	
	@Nested
	class Rules
	{
		@Test
		void unknownCmdGivesHeaderAlone()
		{
			LogPack.packc client = new LogPack().client;
			// No body layout is handled for Cmd 7, so Encode writes only the 12-byte header. Len
			// becomes 12, and the filled WriteSigle fields are ignored.
			client.Cmd = 7;
			client.csWriteSigle.name = "ab";
			client.csWriteSigle.content = "xyz";
			byte[] wire = encode(client);
			assertArrayEquals(new byte[] {0, 0, 0, 12, 0, 0, 0, 7, 0, 0, 0, 0}, wire);
			
			LogPack.packc server = decode(wire);
			assertEquals(7, server.Cmd);
			// Decoding an unknown command fills only the header, leaving the body fields at their
			// defaults.
			assertNull(server.csWriteSigle.name);
		}
		
		@Test
		void decodeIntoUsedObjectReplacesEntries()
		{
			LogPack.packc client = new LogPack().client;
			client.Cmd = LogPack.command.WriteMulti;
			client.csWriteMulti.name = "n";
			client.csWriteMulti.content.addAll(Arrays.asList("a", "b"));
			LogPack.packc server = decode(encode(client));
			// The second packet holds only "b". Decoding it into a server that already holds [a,
			// b] must clear the list first, otherwise the result would be [a, b, b].
			client.csWriteMulti.content.remove(0);
			byte[] wire = encode(client);
			assertEquals(wire.length, server.Decode(wire, wire.length, 0));
			assertEquals(Arrays.asList("b"), server.csWriteMulti.content);
		}
		
		@Test
		void shortBufferThrows()
		{
			LogPack.packc client = new LogPack().client;
			client.Cmd = LogPack.command.WriteSigle;
			client.csWriteSigle.name = "ab";
			client.csWriteSigle.content = "xyz";
			byte[] wire = encode(client);
			// The packet needs 21 bytes. The p_size argument, not the array length, bounds the
			// write, so 20 is refused even though the array has room.
			assertThrows(LogPack_Invalid.class, () -> client.Encode(new byte[21], 20, 0));
			assertThrows(LogPack_Invalid.class, () -> new LogPack.packc().Decode(wire, 20, 0));
			// 11 is one byte short of the 12-byte header.
			assertThrows(LogPack_Invalid.class, () -> new LogPack.packc().Decode(wire, 11, 0));
			
			client.Cmd = LogPack.command.DeflatWriteSigle;
			client.csDeflatWriteSigle.name = "n";
			client.csDeflatWriteSigle.content = new byte[4];
			// 12 header + 3 for the name + 2 for the length + 4 body bytes = 21, so a p_size of 20
			// is one byte short.
			byte[] deflat = encode(client);
			assertThrows(LogPack_Invalid.class, () -> client.Encode(new byte[20], 20, 0));
			assertThrows(LogPack_Invalid.class, () -> new LogPack.packc().Decode(deflat, 20, 0));
			// A reply needs 4 bytes for its count, so 3 is refused.
			assertThrows(LogPack_Invalid.class, () -> new LogPack.WriteSigleSC().Decode(new byte[4], 3, 0));
		}
		
		@Test
		void twoByteCountsAndLengthsAreUnsigned()
		{
			LogPack.MultiContent list = new LogPack.MultiContent();
			// 33000 is above 32767, so reading the 2-byte count as signed would go negative. The
			// size is 2 + 33000 * 4 = 132002.
			list.content.addAll(Collections.nCopies(33000, ""));
			byte[] p_data = new byte[132002];
			assertEquals(132002, list.Encode(p_data, p_data.length, 0));
			LogPack.MultiContent decoded = new LogPack.MultiContent();
			assertEquals(132002, decoded.Decode(p_data, p_data.length, 0));
			assertEquals(33000, decoded.content.size());
			
			LogPack.packc client = new LogPack().client;
			client.Cmd = LogPack.command.DeflatWriteSigle;
			client.csDeflatWriteSigle.name = "n";
			// 40000 is likewise above 32767, which checks that the 2-byte deflat length is read
			// unsigned.
			client.csDeflatWriteSigle.content = new byte[40000];
			assertEquals(40000, decode(encode(client)).csDeflatWriteSigle.content.length);
			client.Cmd = LogPack.command.DeflatWriteMulti;
			client.csDeflatWriteMulti.name = "n";
			client.csDeflatWriteMulti.content = new byte[40000];
			assertEquals(40000, decode(encode(client)).csDeflatWriteMulti.content.length);
		}
		
		@Test
		void textTooLongForItsPrefixIsRefused()
		{
			byte[] p_data = new byte[70000];
			char[] text = new char[65536];
			Arrays.fill(text, 'a');
			// A 1-byte length allows at most 255 text bytes, so 255 chars take 256 bytes. 256
			// chars are refused rather than wrapped to 0, and 65536 likewise overflows the 2-byte
			// prefix.
			assertEquals(256, LogPack.encode_str1(p_data, new String(text, 0, 255), p_data.length, 0));
			assertThrows(LogPack_Invalid.class, () -> LogPack.encode_str1(p_data, new String(text, 0, 256), p_data.length, 0));
			assertThrows(LogPack_Invalid.class, () -> LogPack.encode_str2(p_data, new String(text), p_data.length, 0));
		}
		
		@Test
		void negativeString4LengthIsRefused()
		{
			// Four 0xff bytes read as a signed length give -1, which must raise LogPack_Invalid.
			byte[] p_data = {-1, -1, -1, -1, 'a'};
			assertThrows(LogPack_Invalid.class, () -> LogPack.decode_str4(p_data, p_data.length, 0));
		}
		
		@Test
		void encodeStrOnUsedBufferWritesTerminator()
		{
			byte[] p_data = new byte[16];
			// Filling with 'A' means that, without a written terminator, decode_str would run on
			// into the old bytes.
			Arrays.fill(p_data, (byte)0x41);
			assertEquals(4, LogPack.encode_str(p_data, "abc", 16, 0));
			String_pair spair = LogPack.decode_str(p_data, 16, 0);
			assertEquals("abc", spair.s);
			assertEquals(4, spair.len);
		}
		
		@Test
		void decodeStrWithoutTerminatorGivesEmptyText()
		{
			// With no zero byte inside p_size, decode_str yields empty text and a length of 1, so
			// a caller advancing by len moves one byte.
			String_pair spair = LogPack.decode_str(new byte[] {'a', 'b'}, 2, 0);
			assertEquals("", spair.s);
			assertEquals(1, spair.len);
		}
		
		@Test
		void unsignedOutOfRangeIsRefused()
		{
			byte[] p_data = new byte[4];
			// -1 and 4294967296 lie just outside the range 0 to 4294967295 that fits in four
			// bytes.
			assertThrows(RuntimeException.class, () -> LogPack.h2n_unsigned_32(p_data, -1, 0));
			assertThrows(RuntimeException.class, () -> LogPack.h2n_unsigned_32(p_data, 4294967296L, 0));
		}
	}
}
