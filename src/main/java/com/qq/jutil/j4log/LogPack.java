package com.qq.jutil.j4log;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class LogPack {
	
	/**
	 * Largest value a 4-byte unsigned field can hold (2^32 - 1). h2n_unsigned_32 rejects anything
	 * above it and n2h_unsigned_32 can return up to it, which is why such fields are held in long
	 * rather than int.
	 */
	public static final long max_unsigned_32 = 4294967295L;
	
	/**
	 * Result holder for the string helpers: s is the decoded text and len the total bytes the
	 * field takes on the wire, prefix or terminator included, so callers can add len to their
	 * running offset. Encode paths use only len, as a scratch int.
	 */
	static public class String_pair
	{
		public String s;
		public int len;
	}
	
	/**
	 * List of strings framed as a 2-byte unsigned count followed by one 4-byte-length-prefixed GBK
	 * string per entry.
	 */
	static public class MultiContent
	{
		//内容, 列表
		public ArrayList<String> content;
		
		public MultiContent()
		{
			content = new ArrayList<String>();
		}
		
		/**
		 * Returns 2 plus, for each entry, 4 plus its GBK byte count; an empty list encodes as just
		 * the 2-byte count 0.
		 */
		public int Encode(byte[] p_data, int p_size, int offset)
		{
			int size = 0;
			
			//解析内容数据
			if(2 > p_size) throw new LogPack_Invalid("LogPack:MultiContent Encode fail: buffersize is too short");
			// The count is cast to short, so the field holds size() modulo 65536. Decode reads it
			// back unsigned, so sizes up to 65535 round-trip, e.g. 40000 is written as -25536 and
			// read back as 40000.
			h2n_16(p_data, (short)content.size(), offset + size);
			size += 2;
			p_size -= 2;
			for(int i=0; i<content.size(); i++)
			{
				// encode_str4 checks the remaining p_size itself and throws LogPack_Invalid if the
				// entry does not fit; its return value (4 + byte length) moves both the offset and
				// the remaining size.
				spair.len = encode_str4(p_data, content.get(i), p_size, offset + size);
				size += spair.len;
				p_size -= spair.len;
			}
			
			return size;
		}
		
		public int Decode(byte[] p_data, int p_size, int offset)
		{
			int size = 0;
			
			//解析内容数据
			if(2 > p_size) throw new LogPack_Invalid("LogPack:MultiContent Decode fail: buffersize is too short");
			// Read unsigned so counts above 32767 do not turn negative; with a count of 0 the loop
			// never runs and the list ends up empty.
			arraysize = toUnsignedShort(n2h_16(p_data, offset + size));
			size += 2;
			p_size -= 2;
			// Clearing first makes Decode replace, not extend, whatever the list held, so one
			// instance can be reused across messages.
			content.clear();
			for(int i=0; i<arraysize; i++)
			{
				// Each entry's length is checked by decode_str4 against the shrinking p_size, so a
				// count larger than the data present ends in LogPack_Invalid rather than a read
				// past the caller's window.
				spair = decode_str4(p_data, p_size, offset + size);
				content.add(spair.s);
				size += spair.len;
				p_size -= spair.len;
			}
			
			return size;
		}
		
		private String_pair spair = new String_pair();
		//用来计数数组的长度
		private int arraysize;
	};
	
	/**
	 * Single-record request body: name and content, each a 2-byte-length-prefixed GBK string.
	 * Example: name "a" and content "bc" take 2+1 + 2+2 = 7 bytes.
	 */
	static public class WriteSigleCS
	{
		//名称, 2字节字符串长度+字符串
		public String name;				
		//内容, 2字节字符串长度+字符串
		public String content;		
		
		public int Encode(byte[] p_data, int p_size, int offset)
		{
			int size = 0;
			
			//解析名称
			spair.len = encode_str2(p_data, name, p_size, offset + size);
			// p_size is reduced after every field so the next helper's length check counts only
			// the bytes left after this one.
			size += spair.len;
			p_size -= spair.len;
			
			//解析内容
			spair.len = encode_str2(p_data, content, p_size, offset + size);
			size += spair.len;
			p_size -= spair.len;
			
			return size;
		}
		
		public int Decode(byte[] p_data, int p_size, int offset)
		{
			int size = 0;
			
			//解析名称
			spair = decode_str2(p_data, p_size, offset + size);
			name = spair.s;
			size += spair.len;
			p_size -= spair.len;
			
			//解析内容
			spair = decode_str2(p_data, p_size, offset + size);
			content = spair.s;
			size += spair.len;			
			p_size -= spair.len;
			
			return size;
		}
		
		private String_pair spair = new String_pair();
		//用来计数数组的长度
		private int arraysize;
	};

	/**
	 * Reply body: a single 4-byte unsigned big-endian count.
	 */
	static public class WriteSigleSC
	{
		//成功写日志的次数
		public long count;

		
		public int Encode(byte[] p_data, int p_size, int offset)
		{
			int size = 0;
			
			//解析次数
			if(4 > p_size) throw new LogPack_Invalid("LogPack:WriteSigleSC Encode fail: buffer is too short");
			// h2n_unsigned_32 throws a plain RuntimeException, not LogPack_Invalid, if count is
			// negative or above max_unsigned_32.
			h2n_unsigned_32(p_data, count, offset + size);
			size += 4;
			p_size -= 4;
			
			return size;
		}
		
		public int Decode(byte[] p_data, int p_size, int offset)
		{
			int size = 0;
			
			//解析次数
			if(4 > p_size) throw new LogPack_Invalid("LogPack:WriteSigleSC Decode fail: buffer is too short");
			// Read as unsigned into a long, so wire bytes FF FF FF FF give 4294967295 rather than
			// -1.
			count = n2h_unsigned_32(p_data, offset + size);
			size += 4;
			p_size -= 4;	
			
			return size;
		}
		
		private String_pair spair = new String_pair();
		//用来计数数组的长度
		private int arraysize;
	};
	
	/**
	 * Multi-record request body: a 2-byte-prefixed name, then the same count-plus-str4-list layout
	 * as MultiContent. Example: name "n" with entries "x" and "yz" takes 3 + 2 + 5 + 6 = 16 bytes.
	 */
	static public class WriteMultiCS
	{
		//名称, 2字节字符串长度+字符串
		public String name;				
		//内容, 列表
		public ArrayList<String> content;		
		
		public WriteMultiCS()
		{
			content = new ArrayList<String>();
		}
		
		public int Encode(byte[] p_data, int p_size, int offset)
		{
			int size = 0;
			//解析名称
			spair.len = encode_str2(p_data, name, p_size, offset + size);
			size += spair.len;
			p_size -= spair.len;
			
			//解析内容数据
			if(2 > p_size) throw new LogPack_Invalid("LogPack:WriteMultiCS Encode fail: buffersize is too short");
			h2n_16(p_data, (short)content.size(), offset + size);
			size += 2;
			p_size -= 2;
			for(int i=0; i<content.size(); i++)
			{
				spair.len = encode_str4(p_data, content.get(i), p_size, offset + size);
				size += spair.len;
				p_size -= spair.len;			
			}
			
			return size;
		}
		
		/**
		 * Decode mirrors Encode field by field: the name is read before the count, so both methods
		 * must keep the same order.
		 */
		public int Decode(byte[] p_data, int p_size, int offset)
		{
			int size = 0;
			//解析名称
			spair = decode_str2(p_data, p_size, offset + size);
			name = spair.s;
			size += spair.len;
			p_size -= spair.len;
			
			//解析内容数据
			if(2 > p_size) throw new LogPack_Invalid("LogPack:WriteMultiCS Decode fail: buffersize is too short");
			arraysize = toUnsignedShort(n2h_16(p_data, offset + size));
			size += 2;
			p_size -= 2;
			content.clear();
			for(int i=0; i<arraysize; i++)
			{
				spair = decode_str4(p_data, p_size, offset + size);
				content.add(spair.s);
				size += spair.len;
				p_size -= spair.len;
			}
			
			return size;
		}
		
		private String_pair spair = new String_pair();
		//用来计数数组的长度
		private int arraysize;
	};
	
	/**
	 * Reply body with the same 4-byte unsigned count layout as WriteSigleSC.
	 */
	static public class WriteMultiSC
	{
		//成功写日志的次数，写失败也算丢包
		public long count;

		public int Encode(byte[] p_data, int p_size, int offset)
		{
			int size = 0;
			
			//解析次数
			if(4 > p_size) throw new LogPack_Invalid("LogPack:WriteMultiSC Encode fail: buffer is too short");
			h2n_unsigned_32(p_data, count, offset + size);
			size += 4;
			p_size -= 4;
			
			return size;
		}
		
		public int Decode(byte[] p_data, int p_size, int offset)
		{
			int size = 0;
			
			//解析次数
			if(4 > p_size) throw new LogPack_Invalid("LogPack:WriteMultiSC Decode fail: buffer is too short");
			count = n2h_unsigned_32(p_data, offset + size);
			size += 4;
			p_size -= 4;
			
			return size;
		}
		
		private String_pair spair = new String_pair();
		//用来计数数组的长度
		private int arraysize;
	};
	
	/**
	 * Request body whose content is raw bytes rather than text: a 2-byte-prefixed GBK name, then a
	 * 2-byte unsigned length and that many bytes copied as they are. Nothing in this class
	 * compresses or inflates them.
	 */
	static public class DeflatWriteSigleCS
	{
		//名称, 2字节字符串长度+字符串
		public String name;				
		//内容, 2字节长度+数据
		public byte[] content;		
		
		public int Encode(byte[] p_data, int p_size, int offset)
		{
			int size = 0;
			
			//解析名称
			spair.len = encode_str2(p_data, name, p_size, offset + size);
			size += spair.len;
			p_size -= spair.len;
			
			//解析内容数据
			if(2 > p_size) throw new LogPack_Invalid("LogPack:DeflatWriteSigleCS Encode fail: buffersize is too short");
			// A null content is written as length 0 with no data bytes after it.
			h2n_16(p_data, (short)(null == content ? 0 : content.length), offset + size);
			size += 2;
			p_size -= 2;
			// This check runs after the length prefix is written, so when it throws, the buffer
			// already holds the name and length fields.
			if(null != content && content.length > p_size) throw new LogPack_Invalid("LogPack:DeflatWriteSigleCS Encode fail: buffersize is too short");
			if(null != content)
			{
				System.arraycopy(content, 0, p_data, offset + size, content.length);
				size += content.length;
				p_size -= content.length;		
			}
			
			return size;
		}
		
		public int Decode(byte[] p_data, int p_size, int offset)
		{
			int size = 0;
			
			//解析名称
			spair = decode_str2(p_data, p_size, offset + size);
			name = spair.s;
			size += spair.len;
			p_size -= spair.len;
			
			//解析内容数据
			if(2 > p_size) throw new LogPack_Invalid("LogPack:DeflatWriteSigleCS Decode fail: buffersize is too short");
			// Unsigned length 0..65535. A length of 0 yields an empty array, so content encoded
			// from null decodes as a zero-length array, not null.
			arraysize = toUnsignedShort(n2h_16(p_data, offset + size));
			size += 2;
			p_size -= 2;
			// Rejects a length larger than the bytes left, so arraycopy never reads past the
			// caller's window.
			if(arraysize > p_size) throw new LogPack_Invalid("LogPack:DeflatWriteSigleCS Decode fail: buffer is too short");
			content = new byte[arraysize];
			System.arraycopy(p_data, offset + size, content, 0, arraysize);
			size += arraysize;
			p_size -= arraysize;		
			
			return size;
		}
		
		private String_pair spair = new String_pair();
		//用来计数数组的长度
		private int arraysize;
	};
	
	static public class DeflatWriteSigleSC
	{
		//成功写日志的次数
		public long count;

		
		public int Encode(byte[] p_data, int p_size, int offset)
		{
			int size = 0;
			
			//解析次数
			if(4 > p_size) throw new LogPack_Invalid("LogPack:DeflatWriteSigleSC Encode fail: buffer is too short");
			h2n_unsigned_32(p_data, count, offset + size);
			size += 4;
			p_size -= 4;
			
			return size;
		}
		
		public int Decode(byte[] p_data, int p_size, int offset)
		{
			int size = 0;
			
			//解析次数
			if(4 > p_size) throw new LogPack_Invalid("LogPack:DeflatWriteSigleSC Decode fail: buffer is too short");	
			count = n2h_unsigned_32(p_data, offset + size);
			size += 4;
			p_size -= 4;	
			
			return size;
		}
		
		private String_pair spair = new String_pair();
		//用来计数数组的长度
		private int arraysize;
	};
	
	/**
	 * Same wire layout as DeflatWriteSigleCS; only the command code that packc pairs it with
	 * differs.
	 */
	static public class DeflatWriteMultiCS
	{
		//名称, 2字节字符串长度+字符串
		public String name;				
		//内容, 2字节长度+数据
		public byte[] content;		
		
		public int Encode(byte[] p_data, int p_size, int offset)
		{
			int size = 0;
			
			//解析名称
			spair.len = encode_str2(p_data, name, p_size, offset + size);
			size += spair.len;
			p_size -= spair.len;
			
			//解析内容数据
			if(2 > p_size) throw new LogPack_Invalid("LogPack:DeflatWriteMultiCS Encode fail: buffersize is too short");
			h2n_16(p_data, (short)(null == content ? 0 : content.length), offset + size);
			size += 2;
			p_size -= 2;
			if(null != content && content.length > p_size) throw new LogPack_Invalid("LogPack:DeflatWriteMultiCS Encode fail: buffersize is too short");
			if(null != content)
			{
				System.arraycopy(content, 0, p_data, offset + size, content.length);
				size += content.length;
				p_size -= content.length;		
			}

			return size;
		}
		
		public int Decode(byte[] p_data, int p_size, int offset)
		{
			int size = 0;
			//解析名称
			spair = decode_str2(p_data, p_size, offset + size);
			name = spair.s;
			size += spair.len;
			p_size -= spair.len;
			
			//解析内容数据
			if(2 > p_size) throw new LogPack_Invalid("LogPack:DeflatWriteMultiCS Decode fail: buffersize is too short");
			arraysize = toUnsignedShort(n2h_16(p_data, offset + size));
			size += 2;
			p_size -= 2;
			if(arraysize > p_size) throw new LogPack_Invalid("LogPack:DeflatWriteMultiCS Decode fail: buffer is too short");
			content = new byte[arraysize];
			System.arraycopy(p_data, offset + size, content, 0, arraysize);
			size += arraysize;
			p_size -= arraysize;		
			
			return size;
		}
	
		private String_pair spair = new String_pair();
		//用来计数数组的长度
		private int arraysize;
	};
	
	static public class DeflatWriteMultiSC
	{
		//成功写日志的次数，写失败也算丢包
		public long count;

		
		public int Encode(byte[] p_data, int p_size, int offset)
		{
			int size = 0;
			
			//解析次数
			if(4 > p_size) throw new LogPack_Invalid("LogPack:DeflatWriteMultiSC Encode fail: buffer is too short");
			h2n_unsigned_32(p_data, count, offset + size);
			size += 4;
			p_size -= 4;
			
			return size;
		}
		
		public int Decode(byte[] p_data, int p_size, int offset)
		{
			int size = 0;
			
			//解析次数
			if(4 > p_size) throw new LogPack_Invalid("LogPack:DeflatWriteMultiSC Decode fail: buffer is too short");
			count = n2h_unsigned_32(p_data, offset + size);
			size += 4;
			p_size -= 4;
			
			return size;
		}
		
		private String_pair spair = new String_pair();
		//用来计数数组的长度
		private int arraysize;
	};
	
	/**
	 * Single-record body with a 4-byte unsigned qq between a name and a content, both
	 * 2-byte-prefixed. Example: name "a" and content "bc" take 3 + 4 + 4 = 11 bytes.
	 */
	static public class WriteSigleWithQQCS
	{
		//名称, 2字节字符串长度+字符串
		public String name;				
		//qq号码, 4字节
		public long qq;		
		//内容, 2字节字符串长度+字符串
		public String content;		
		
		public int Encode(byte[] p_data, int p_size, int offset)
		{
			int size = 0;
			
			//解析名称
			spair.len = encode_str2(p_data, name, p_size, offset + size);
			size += spair.len;
			p_size -= spair.len;
			
			//解析qq号码
			if(4 > p_size) throw new LogPack_Invalid("LogPack:WriteSigleWithQQCS Encode fail: buffer is too short");
			h2n_unsigned_32(p_data, qq, offset + size);
			size += 4;
			p_size -= 4;
			
			//解析内容
			spair.len = encode_str2(p_data, content, p_size, offset + size);
			size += spair.len;
			p_size -= spair.len;			
			
			return size;
		}
		
		public int Decode(byte[] p_data, int p_size, int offset)
		{
			int size = 0;
			
			//解析名称
			spair = decode_str2(p_data, p_size, offset + size);
			name = spair.s;
			size += spair.len;
			p_size -= spair.len;
			
			//解析qq号码
			if(4 > p_size) throw new LogPack_Invalid("LogPack:WriteSigleWithQQCS Decode fail: buffer is too short");	
			qq = n2h_unsigned_32(p_data, offset + size);
			size += 4;
			p_size -= 4;
					
			//解析内容
			spair = decode_str2(p_data, p_size, offset + size);
			content = spair.s;
			size += spair.len;			
			p_size -= spair.len;			
			
			return size;
		}
		
		private String_pair spair = new String_pair();
		//用来计数数组的长度
		private int arraysize;
	};
	
	static public class WriteSigleWithQQSC
	{
		//成功写日志的次数
		public long count;

		
		public int Encode(byte[] p_data, int p_size, int offset)
		{
			int size = 0;
			
			//解析次数
			if(4 > p_size) throw new LogPack_Invalid("LogPack:WriteSigleWithQQSC Encode fail: buffer is too short");
			h2n_unsigned_32(p_data, count, offset + size);
			size += 4;
			p_size -= 4;
			
			return size;
		}
		
		public int Decode(byte[] p_data, int p_size, int offset)
		{
			int size = 0;
			
			//解析次数
			if(4 > p_size) throw new LogPack_Invalid("LogPack:WriteSigleWithQQSC Decode fail: buffer is too short");
			count = n2h_unsigned_32(p_data, offset + size);
			size += 4;
			p_size -= 4;
			
			return size;
		}
		
		private String_pair spair = new String_pair();
		//用来计数数组的长度
		private int arraysize;
	};
	
	/**
	 * One element of WriteMultiWithQQCS's list. Unlike WriteSigleWithQQCS, the 4-byte qq comes
	 * first and the 2-byte-prefixed content follows, and Encode and Decode must keep that order.
	 */
	static public class MultiContentWithQQ
	{
		//内容, 2字节字符串长度+字符串
		public String content;	
		//qq号码, 4字节
		public long qq;			
		
		public int Encode(byte[] p_data, int p_size, int offset)
		{
			int size = 0;

			//解析qq号
			if(4 > p_size) throw new LogPack_Invalid("LogPack:MultiContentWithQQ Encode fail: buffer is too short");
			h2n_unsigned_32(p_data, qq, offset + size);
			size += 4;
			p_size -= 4;
			
			//解析数据
			spair.len = encode_str2(p_data, content, p_size, offset + size);
			size += spair.len;
			p_size -= spair.len;
			
			return size;
		}
		
		public int Decode(byte[] p_data, int p_size, int offset)
		{
			int size = 0;

			//解析qq号
			if(4 > p_size) throw new LogPack_Invalid("LogPack:MultiContentWithQQ Decode fail: buffer is too short");
			qq = n2h_unsigned_32(p_data, offset + size);			
			size += 4;
			p_size -= 4;
			
			//解析数据
			spair = decode_str2(p_data, p_size, offset + size);
			content = spair.s;
			size += spair.len;
			p_size -= spair.len;
			
			return size;
		}
		
		private String_pair spair = new String_pair();
		//用来计数数组的长度
		private int arraysize;
	};
	
	/**
	 * Multi-record body: a 2-byte-prefixed name, a 2-byte unsigned element count, then each
	 * MultiContentWithQQ back to back at 4 + 2 + content bytes apiece.
	 */
	static public class WriteMultiWithQQCS
	{
		//名称, 2字节字符串长度+字符串
		public String name;				
		//内容, 列表
		public ArrayList<MultiContentWithQQ> content;		
		
		public WriteMultiWithQQCS()
		{
			content = new ArrayList<MultiContentWithQQ>();
		}
		
		public int Encode(byte[] p_data, int p_size, int offset)
		{
			int size = 0;
			//解析名称
			spair.len = encode_str2(p_data, name, p_size, offset + size);
			size += spair.len;
			p_size -= spair.len;
			
			//解析内容数据
			if(2 > p_size) throw new LogPack_Invalid("LogPack:WriteMultiWithQQCS Encode fail: buffersize is too short");
			h2n_16(p_data, (short)content.size(), offset + size);
			size += 2;
			p_size -= 2;
			for(int i=0; i<content.size(); i++)
			{
				// Each element checks its own p_size and reports its byte count, which advances
				// the shared offset for the next one.
				spair.len = content.get(i).Encode(p_data, p_size, offset + size);
				size += spair.len;
				p_size -= spair.len;			
			}
			
			return size;
		}
		
		public int Decode(byte[] p_data, int p_size, int offset)
		{
			int size = 0;
			//解析名称
			spair = decode_str2(p_data, p_size, offset + size);
			name = spair.s;
			size += spair.len;
			p_size -= spair.len;
			
			//解析内容数据
			if(2 > p_size) throw new LogPack_Invalid("LogPack:WriteMultiWithQQCS Decode fail: buffersize is too short");
			arraysize = toUnsignedShort(n2h_16(p_data, offset + size));
			size += 2;
			p_size -= 2;
			content.clear();
			for(int i=0; i<arraysize; i++)
			{
				// A new element is created for every entry so the list holds distinct objects
				// rather than one reused instance.
				MultiContentWithQQ stTmp = new MultiContentWithQQ();
				spair.len = stTmp.Decode(p_data, p_size, offset + size);
				content.add(stTmp);
				size += spair.len;
				p_size -= spair.len;
			}
			
			return size;
		}
		
		private String_pair spair = new String_pair();
		//用来计数数组的长度
		private int arraysize;
	};
	
	static public class WriteMultiWithQQSC
	{
		//成功写日志的次数，写失败也算丢包
		public long count;

		
		public int Encode(byte[] p_data, int p_size, int offset)
		{
			int size = 0;
			
			//解析次数
			if(4 > p_size) throw new LogPack_Invalid("LogPack:WriteMultiWithQQSC Encode fail: buffer is too short");
			h2n_unsigned_32(p_data, count, offset + size);
			size += 4;
			p_size -= 4;
			
			return size;
		}
		
		public int Decode(byte[] p_data, int p_size, int offset)
		{
			int size = 0;
			
			//解析次数
			if(4 > p_size) throw new LogPack_Invalid("LogPack:WriteMultiWithQQSC Decode fail: buffer is too short");
			count = n2h_unsigned_32(p_data, offset + size);
			size += 4;
			p_size -= 4;
			
			return size;
		}
		
		private String_pair spair = new String_pair();
		//用来计数数组的长度
		private int arraysize;
	};
	
	/**
	 * Packet frame: a 12-byte header, then the body object picked by Cmd. Encode writes Len, Ver,
	 * Cmd and Time, encodes the matching cs* field, then overwrites the first 4 bytes with the
	 * real total. Decode reads the fields back in the same order and fills the matching cs* field.
	 */
	static public class packc
	{
		public long Len;		//数据长度(包括自己), 4字节
		public short Ver;		//版本, 2字节
		public short Cmd;		//指令, 2字节
		public int Time;		//时间，4字节
		
		public int Encode(byte[] p_data, int p_size, int offset)
		{
			int size = 0;

			//解析包长度
			if(4 > p_size) throw new LogPack_Invalid("LogPack:packc Encode fail: buffer is too short");
			// Len is only a placeholder here and is overwritten at the end, but it must still be
			// in 0..4294967295 or h2n_unsigned_32 throws; the default 0 passes.
			h2n_unsigned_32(p_data, Len, offset + size);
			size += 4;
			p_size -= 4;
			
			//解析版本
			if(2 > p_size) throw new LogPack_Invalid("LogPack:packc Encode fail: buffer is too short");
			h2n_16(p_data, Ver, offset + size);
			size += 2;
			p_size -= 2;
			
			//解析命令字
			if(2 > p_size) throw new LogPack_Invalid("LogPack:packc Encode fail: buffer is too short");
			h2n_16(p_data, Cmd, offset + size);
			size += 2;	
			p_size -= 2;
			
			//解析时间
			if(4 > p_size) throw new LogPack_Invalid("LogPack:packc Encode fail: buffer is too short");
			// Time is written signed with h2n_32, unlike Len.
			h2n_32(p_data, Time, offset + size);
			size += 4;	
			p_size -= 4;
			
			// Cmd is compared with the int constants of command. Any other value leaves the body
			// empty, so the packet is just the 12-byte header.
			switch(Cmd) 
			{
				case command.WriteSigle:
				{
					//解析内容
					spair.len = csWriteSigle.Encode(p_data, p_size, offset + size);
					size += spair.len;
					p_size -= spair.len;
				}
				break;
				case command.WriteMulti:
				{
					//解析内容
					spair.len = csWriteMulti.Encode(p_data, p_size, offset + size);
					size += spair.len;
					p_size -= spair.len;
				}
				break;
				case command.DeflatWriteSigle:
				{
					//解析内容
					spair.len = csDeflatWriteSigle.Encode(p_data, p_size, offset + size);
					size += spair.len;
					p_size -= spair.len;
				}
				break;
				case command.DeflatWriteMulti:
				{
					//解析内容
					spair.len = csDeflatWriteMulti.Encode(p_data, p_size, offset + size);
					size += spair.len;
					p_size -= spair.len;
				}
				break;
				case command.WriteSigleWithQQ:
				{
					//解析内容
					spair.len = csWriteSigleWithQQ.Encode(p_data, p_size, offset + size);
					size += spair.len;
					p_size -= spair.len;
				}
				break;
				case command.WriteMultiWithQQ:
				{
					//解析内容
					spair.len = csWriteMultiWithQQ.Encode(p_data, p_size, offset + size);
					size += spair.len;		
					p_size -= spair.len;
				}
				break;
				default:
				{
				}
			}
			
			//回填包的总长度
			h2n_unsigned_32(p_data, size, offset);
			
			// The total backfilled into the first 4 bytes counts the header itself, e.g. a 12-byte
			// header plus a 7-byte WriteSigleCS body gives 19. The Len field of this object is
			// left unchanged.
			return size;
		}
		
		public int Decode(byte[] p_data, int p_size, int offset)
		{
			int size = 0;

			//解析包长度
			if(4 > p_size) throw new LogPack_Invalid("LogPack:packc Decode fail: buffer is too short");
			// Len is stored as read. The returned size is built from the fields actually parsed,
			// so a caller can compare the two.
			Len = n2h_unsigned_32(p_data, offset + size);
			size += 4;
			p_size -= 4;
			
			//解析版本
			if(2 > p_size) throw new LogPack_Invalid("LogPack:packc Decode fail: buffer is too short");
			Ver= n2h_16(p_data, offset + size);
			size += 2;
			p_size -= 2;
			
			//解析命令字
			if(2 > p_size) throw new LogPack_Invalid("LogPack:packc Decode fail: buffer is too short");
			Cmd = n2h_16(p_data, offset + size);
			size += 2;	
			p_size -= 2;
				
			//解析时间
			if(4 > p_size) throw new LogPack_Invalid("LogPack:packc Decode fail: buffer is too short");
			Time = n2h_32(p_data, offset + size);
			size += 4;	
			p_size -= 4;
			
			// Decoding reuses the cs* objects held by this packc, so each call overwrites the body
			// for that Cmd and leaves the other bodies as they were.
			switch(Cmd) 
			{
				case command.WriteSigle:
				{
					//解析内容
					arraysize = csWriteSigle.Decode(p_data, p_size, offset + size);
					size += arraysize;
					p_size -= arraysize;
				}
				break;
				case command.WriteMulti:
				{
					//解析内容
					arraysize = csWriteMulti.Decode(p_data, p_size, offset + size);
					size += arraysize;
					p_size -= arraysize;
				}
				break;
				case command.DeflatWriteSigle:
				{
					//解析内容
					arraysize = csDeflatWriteSigle.Decode(p_data, p_size, offset + size);
					size += arraysize;
					p_size -= arraysize;
				}
				break;
				case command.DeflatWriteMulti:
				{						
					//解析内容
					arraysize = csDeflatWriteMulti.Decode(p_data, p_size, offset + size);
					size += arraysize;
					p_size -= arraysize;
				}
				break;
				case command.WriteSigleWithQQ:
				{
					//解析内容			
					arraysize = csWriteSigleWithQQ.Decode(p_data, p_size, offset + size);
					size += arraysize;		
					p_size -= arraysize;	
				}
				break;
				case command.WriteMultiWithQQ:
				{
					//解析内容		
					arraysize = csWriteMultiWithQQ.Decode(p_data, p_size, offset + size);
					size += arraysize;	
					p_size -= arraysize;	
				}
				break;
				default:
				{
				}
			}
			
			return size;
		}
		
		/**
		 * One body object per request command. The caller fills the one matching Cmd before
		 * Encode, and Decode fills it in place.
		 */
		public WriteSigleCS csWriteSigle = new WriteSigleCS();
		public WriteMultiCS csWriteMulti= new WriteMultiCS();
		public DeflatWriteSigleCS csDeflatWriteSigle = new DeflatWriteSigleCS();
		public DeflatWriteMultiCS csDeflatWriteMulti = new DeflatWriteMultiCS();
		public WriteSigleWithQQCS csWriteSigleWithQQ = new WriteSigleWithQQCS();
		public WriteMultiWithQQCS csWriteMultiWithQQ = new WriteMultiWithQQCS();
		
		private String_pair spair = new String_pair();
		//用来计数数组的长度
		private int arraysize;
	};
	
	/**
	 * Command codes stored in packc.Cmd. Each value selects one request body class in packc's
	 * switch, and all of them fit in the short field.
	 */
	public interface command
	{
		//单条日志写
		int WriteSigle = 0x01;	
		//多条日志写
		int WriteMulti = 0x02;	
		//单条日志压缩写
		int DeflatWriteSigle = 0x03;	
		//多条日志压缩写
		int DeflatWriteMulti = 0x04;	
		//包含QQ的单条日志写
		int WriteSigleWithQQ = 0x05;	
		//包含QQ的多条日志写
		int WriteMultiWithQQ = 0x06;	
	};
	
	/**
	 * Frame object this LogPack instance keeps for building or parsing a packet.
	 */
	public packc client = new packc();
	
	/**
	 * Converts text to GBK bytes, falling back to the platform default charset if GBK is
	 * unavailable. Every length prefix counts these bytes, not characters; a two-character Chinese
	 * word, for example, becomes 4 bytes.
	 */
	public static byte[] getBytes(String p_str)
	{
		try {
			return p_str.getBytes("gbk");
		} catch (UnsupportedEncodingException e) {
			return p_str.getBytes();
		}
	}
	
	/**
	 * Inverse of getBytes: decodes p_length bytes from p_offset as GBK with the same fallback, so
	 * both ends must agree on the charset.
	 */
	public static String newS(byte[] p_bytes, int p_offset, int p_length)
	{
		try {
			return new String(p_bytes, p_offset, p_length, "gbk");
		} catch (UnsupportedEncodingException e) {
			return new String(p_bytes, p_offset, p_length);
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////
	// 字符串编解码
	//////////////////////////////////////////////////////////////////////////////
	public static int encode_str(byte[] p_data, String src, int p_size, int offset)
	{
		// Writes the GBK bytes followed by one zero byte, so "ab" takes 3 bytes; the room check
		// counts the terminator too.
		int size = 0;
		byte[] b = getBytes(src);
		
		//解析内容
		if((b.length + 1) > p_size) throw new LogPack_Invalid("LogPack:encode_str fail: buffersize is too short");
		System.arraycopy(b, 0, p_data, offset, b.length);
		size += b.length;
		p_size -= b.length;
		
		//加入结尾
		p_data[offset + size] = 0;
		size += 1;
		p_size -= 1;
		
		return size;
	}
	
	public static int encode_str1(byte[] p_data, String src, int p_size, int offset)
	{
		// Layout is one unsigned length byte, then the bytes with no terminator, up to 255. The
		// length is cast to byte, so 200 is stored as -56, which decode_str1 reads back as 200
		// through toUnsignedByte.
		int size = 0;
		byte[] b = getBytes(src);
		
		//解析内容
		if((b.length + 1) > p_size) throw new LogPack_Invalid("LogPack:encode_str1 fail: buffersize is too short");

		//解析长度
		if(b.length > 255) throw new LogPack_Invalid("LogPack:encode_str1 fail: the max length of string1 is 255");
		p_data[offset + size] = (byte) b.length;
		size += 1;
		p_size -= 1;		
		
		System.arraycopy(b, 0, p_data, offset + size, b.length);
		size += b.length;
		p_size -= b.length;

		return size;
	}
	
	/**
	 * Layout is a 2-byte big-endian length, then the bytes, up to 65535. A 40000-byte string gets
	 * the short -25536, whose bits decode_str2 reads back unsigned as 40000, and the method
	 * returns 40002.
	 */
	public static int encode_str2(byte[] p_data, String src, int p_size, int offset)
	{
		int size = 0;
		byte[] b = getBytes(src);
		
		//解析内容
		if((b.length + 2) > p_size) throw new LogPack_Invalid("LogPack:encode_str2 fail: buffersize is too short");

		//解析长度
		if(b.length > 65535) throw new LogPack_Invalid("LogPack:encode_str2 fail: the max length of string1 is 65535");
		h2n_16(p_data, (short)b.length, offset + size);
		size += 2;
		p_size -= 2;		
		
		System.arraycopy(b, 0, p_data, offset + size, b.length);
		size += b.length;
		p_size -= b.length;

		return size;
	}
	
	/**
	 * Layout is a 4-byte signed big-endian length, then the bytes. The only size limit here is
	 * p_size, and decode_str4 rejects a negative length.
	 */
	public static int encode_str4(byte[] p_data, String src, int p_size, int offset)
	{
		int size = 0;
		byte[] b = getBytes(src);
		
		//解析内容
		if((b.length + 4) > p_size) throw new LogPack_Invalid("LogPack:encode_str4 fail: buffersize is too short");

		//解析长度
		h2n_32(p_data, b.length, offset + size);
		size += 4;
		p_size -= 4;		
		
		System.arraycopy(b, 0, p_data, offset + size, b.length);
		size += b.length;
		p_size -= b.length;

		return size;
	}
	
	/**
	 * Scans at most p_size bytes for a zero byte and takes the bytes before it as the string. The
	 * returned len includes the terminator, so the bytes a, b, 0 give len 3.
	 */
	public static String_pair decode_str(byte[] p_data, int p_size, int offset)
	{
		int size = 0;
		String_pair s = new String_pair();

		//解析长度
		s.len = 0;
		// If no zero byte appears within p_size, len stays 0 and the call yields an empty string
		// that consumes one byte. Only a p_size of 0 makes the check below throw.
		for(int i=0; i<p_size; i++)
		{
			if(0 == p_data[offset + i])
			{
				s.len = i;
				break;
			}
		}
		
		//解析内容
		if((s.len + 1)> p_size) throw new LogPack_Invalid("LogPack:decode_str fail: buffersize is too short");
		s.s = newS(p_data, offset + size, s.len);
		s.len += 1;		
		
		return s;
	}
	
	/**
	 * Reads one unsigned length byte (0..255), checks that many bytes remain, and returns len as 1
	 * plus the string length.
	 */
	public static String_pair decode_str1(byte[] p_data, int p_size, int offset)
	{
		int size = 0;
		String_pair s = new String_pair();

		//解析长度
		if(1 > p_size) throw new LogPack_Invalid("LogPack:decode_str1 fail: buffersize is too short");
		s.len = toUnsignedByte(p_data[offset + size]);
		size += 1;
		p_size -= 1;
		if(s.len > p_size) throw new LogPack_Invalid("LogPack:decode_str1 fail: buffersize is too short");
		
		//解析内容
		s.s = newS(p_data, offset + size, s.len);
		s.len += 1;		
		
		return s;
	}
	
	/**
	 * Works like decode_str1 but with a 2-byte unsigned length (0..65535). The returned len is 2
	 * plus the byte count, ready to add to the caller's offset.
	 */
	public static String_pair decode_str2(byte[] p_data, int p_size, int offset)
	{
		int size = 0;
		String_pair s = new String_pair();
		
		//解析长度
		if(2 > p_size) throw new LogPack_Invalid("LogPack:decode_str2 fail: buffersize is too short");
		s.len = toUnsignedShort(n2h_16(p_data, offset + size));
		size += 2;
		p_size -= 2;
		if(s.len > p_size) throw new LogPack_Invalid("LogPack:decode_str2 fail: buffersize is too short");
		
		//解析内容
		s.s = newS(p_data, offset + size, s.len);
		s.len += 2;		
		
		return s;
	}
	
	public static String_pair decode_str4(byte[] p_data, int p_size, int offset)
	{
		int size = 0;
		String_pair s = new String_pair();
		
		//解析长度
		if(4 > p_size) throw new LogPack_Invalid("LogPack:decode_str4 fail: buffersize is too short");
		s.len = n2h_32(p_data, offset + size);
		size += 4;
		p_size -= 4;
		// The 4-byte length is read signed, so a value with the top bit set comes out negative and
		// is rejected before it reaches newS.
		if(s.len < 0) throw new LogPack_Invalid("LogPack:decode_str4 fail: invalid string length");
		if(s.len > p_size) throw new LogPack_Invalid("LogPack:decode_str4 fail: buffersize is too short");
		
		//解析内容
		s.s = newS(p_data, offset + size, s.len);
		s.len += 4;		
		
		return s;
	}
		
	//////////////////////////////////////////////////////////////////////////////
	// 主机字节序与网络字节序（大端）互转
	//////////////////////////////////////////////////////////////////////////////
	public static void h2n_32(byte[] dest, int i, int offset)
	{
		// ByteBuffer is big-endian by default, so 0x01020304 is stored as 01 02 03 04. wrap throws
		// IndexOutOfBoundsException if fewer than 4 bytes exist past offset in the array.
		ByteBuffer bb = ByteBuffer.wrap(dest, offset, 4);
		bb.putInt(i);
	}
	
	public static void h2n_16(byte[] dest, short i, int offset)
	{
		ByteBuffer bb = ByteBuffer.wrap(dest, offset, 2);
		bb.putShort(i);
	}
	
	/**
	 * Reads 4 bytes big-endian as a signed int, so FF FF FF FF gives -1; n2h_unsigned_32 is the
	 * reader for unsigned fields.
	 */
	public static int n2h_32(byte[] src, int offset)
	{
		ByteBuffer bb = ByteBuffer.wrap(src, offset, 4);
		return bb.getInt();
	}
	
	/**
	 * Returns a signed short; callers that need 0..65535 pass it through toUnsignedShort.
	 */
	public static short n2h_16(byte[] src, int offset)
	{
		ByteBuffer bb = ByteBuffer.wrap(src, offset, 2);
		return bb.getShort();
	}
	
	/**
	 * long3 through long0 take bytes 3 down to 0 of x by shifting and truncating to byte, giving
	 * the big-endian unsigned form.
	 */
	private static byte long3(long x) 
	{
		return (byte) (x >> 24);
	}

	private static byte long2(long x) 
	{
		return (byte) (x >> 16);
	}

	private static byte long1(long x) 
	{
		return (byte) (x >> 8);
	}

	private static byte long0(long x) 
	{
		return (byte) (x >> 0);
	}

	/**
	 * Checks the range, then writes the low 32 bits of a long most significant byte first, e.g.
	 * 300 becomes 00 00 01 2C and 4294967295 becomes FF FF FF FF. Unlike the other helpers, its
	 * range errors are plain RuntimeException.
	 */
	public static void h2n_unsigned_32(byte[] dest, long i, int offset)
	{
		if(i > max_unsigned_32) throw new RuntimeException("unsigned int big than 4294967295, can not support :" + i);
		else if(i < 0) throw new RuntimeException("can not encode negative number:" + i + " in unsigned int!");
			
		dest[offset + 0] = long3(i);
		dest[offset + 1] = long2(i);
		dest[offset + 2] = long1(i);
		dest[offset + 3] = long0(i);
	}
	
	/**
	 * Assembles eight bytes most significant first. The & 0xff masks stop sign extension, so byte
	 * -1 contributes 0xFF rather than all ones.
	 */
	private static long makeLong(byte b7, byte b6, byte b5, byte b4, byte b3, byte b2, byte b1, byte b0) 
	{
		return ((((long) b7 & 0xff) << 56) | 
				(((long) b6 & 0xff) << 48) | 
				(((long) b5 & 0xff) << 40) | 
				(((long) b4 & 0xff) << 32) | 
				(((long) b3 & 0xff) << 24) | 
				(((long) b2 & 0xff) << 16) | 
				(((long) b1 & 0xff) << 8) | 
				(((long) b0 & 0xff) << 0));
	}

	/**
	 * The top four bytes are zero, so the result always falls in 0..4294967295.
	 */
	public static long n2h_unsigned_32(byte[] src, int offset)
	{
		return makeLong((byte) 0, (byte) 0, (byte) 0, (byte) 0, src[offset + 0], src[offset + 1], src[offset + 2], src[offset + 3]);
	}
	
	//////////////////////////////////////////////////////////////////////////////
	// java没有无符号数，需要特别处理
	//////////////////////////////////////////////////////////////////////////////
	public static short toUnsignedByte(byte p_value)
	{
		// Maps a signed byte to 0..255 by adding 256 to negatives, e.g. -56 becomes 200.
		short rValue = 0;
		if(p_value >= 0) rValue = p_value;
		else rValue = (short)(256 + p_value);
		
		return rValue;
	}
	
	public static int toUnsignedShort(short p_value)
	{
		// Maps a signed short to 0..65535 by adding 65536 to negatives, e.g. -25536 becomes 40000.
		int rValue = 0;
		if(p_value >= 0) rValue = p_value;
		else rValue = 65536 + p_value;
			
		return rValue;
	}
	
	//////////////////////////////////////////////////////////////////////////////
	// 异常处理
	//////////////////////////////////////////////////////////////////////////////
	public static class LogPack_Invalid extends RuntimeException
	{
	    /**
	     * Thrown by the codecs when a field would run past p_size or a decoded length is negative.
	     * As a RuntimeException it needs no throws clause, and catching RuntimeException also
	     * catches the range errors from h2n_unsigned_32.
	     */
	    public LogPack_Invalid()	{	super();	}
	    public LogPack_Invalid(String err)	{	super(err);	}
	};
};
