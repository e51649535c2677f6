import com.qq.jutil.j4log.LogPack;

/**
 * Plays a caller of LogPack: encodes one WriteSigle packet from NAME and CONTENT, prints its
 * bytes, then decodes them into a fresh packc. Run after the build:
 * java -cp target/classes examples/LogPackExample.java NAME CONTENT
 */
public class LogPackExample
{
	public static void main(String[] args)
	{
		if(2 != args.length)
		{
			System.err.println("usage: java -cp target/classes examples/LogPackExample.java NAME CONTENT");
			System.exit(2);
		}
		
		LogPack pack = new LogPack();
		pack.client.Cmd = LogPack.command.WriteSigle;
		pack.client.csWriteSigle.name = args[0];
		pack.client.csWriteSigle.content = args[1];
		byte[] p_data = new byte[1024];
		int size = pack.client.Encode(p_data, p_data.length, 0);
		
		StringBuilder hex = new StringBuilder();
		for(int i=0; i<size; i++)
		{
			hex.append(String.format("%02x ", p_data[i]));
		}
		System.out.println("encoded " + size + " bytes: " + hex.toString().trim());
		
		LogPack.packc decoded = new LogPack.packc();
		decoded.Decode(p_data, size, 0);
		System.out.println("Len " + decoded.Len + ", Cmd " + decoded.Cmd);
		System.out.println("name " + decoded.csWriteSigle.name + ", content " + decoded.csWriteSigle.content);
	}
}
