import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

class RankingUploader extends Thread
{
	/**
	 * Static, so every uploader shares it; fetch sets it and clears it to null in its finally
	 * block.
	 */
	private static HttpConnection connection = null;

	public static final String RESULT_FAILED = "-1";
	public static final String STATUS_NONE = "0";
	public static final String RESULT_REJECTED = "2";
	public static final String HOST = "m.ranking.example";

	private String userName;
	private String password;
	private String gameId;
	private String score;
	private String level;
	private int paramCount;
	private String[] paramNames;
	private String[] paramValues;

	/**
	 * Null until run completes.
	 */
	private String[] result;

	public RankingUploader(String userName, String password, String gameId,
	String score, String level, int paramCount, String[] paramNames,
	String[] paramValues)
	{
		this.userName = userName;
		this.password = password;
		this.gameId = gameId;
		this.score = score;
		this.level = level;
		this.paramCount = paramCount;
		this.paramNames = paramNames;
		this.paramValues = paramValues;
	}

	public String[] getResult()
	{
		return result;
	}

	/**
	 * Returns the body only for status 200; any other status or an IOException returns null. Each
	 * byte becomes one char.
	 */
	private String fetch(String url)
	{
		StringBuffer buffer = null;
		DataInputStream in = null;
		try
		{
			connection = (HttpConnection)Connector.open(url
			, Connector.READ_WRITE, true);
			in = connection.openDataInputStream();
			if (connection.getResponseCode() == HttpConnection.HTTP_OK)
			{
				int c = -1;
				buffer = new StringBuffer();
				// getLength is -1 when the server sends no length; otherwise at most that many
				// bytes are read.
				long length = connection.getLength();
				if (length != -1)
				{
					for (int i = 0; i < length; i++)
						if ((c = in.read()) != -1)
							buffer.append((char)c);
				}
				else
				{
					while ((c = in.read()) != -1)
						buffer.append((char)c);
				}
			}
		}
		catch (IOException e)
		{
			buffer = null;
		}
		finally
		{
			try
			{
				if (connection != null)
					connection.close();
				if (in != null)
					in.close();
			}
			catch (IOException ioe)
			{}
			connection = null;
		}
		return buffer != null ? buffer.toString() : null;
	}

	/**
	 * An empty string returns true.
	 */
	public static boolean isDigits(String s)
	{
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c < '0' || c > '9')
				return false;
		}
		return true;
	}

	/**
	 * For example, name "alice" (5 chars, no space) with password "123456" passes, while "al ice"
	 * or "12a456" fails.
	 */
	private static boolean isValidInput(String userName, String password)
	{
		return (userName.length() >= 5 && userName.length() <= 10
		&& password.length() >= 6 && password.length() <= 8
		&& userName.indexOf(' ', 0) == -1 && isDigits(password));
	}

	/**
	 * Splits on '\n' and keeps the text after the last newline. For example, "0\nok\n" gives {"0",
	 * "ok", ""}.
	 */
	private static String[] parseResponse(String response)
	{
		if (response == null)
			return null;
		Vector v = new Vector();
		int pos = 0;
		for (int n = response.indexOf('\n', pos); n != -1; n = response
		.indexOf('\n', pos))
		{
			v.addElement(response.substring(pos, n));
			pos = n + 1;
		}
		v.addElement(response.substring(pos, response.length()));
		String[] r = new String[v.size()];
		for (int i = 0; i < v.size(); i++)
		{
			// Only the third line has its escapes decoded.
			if (i == 2)
			{
				r[i] = decodeUnicodeEscapes(((String)v.elementAt(i)).getBytes());
			}
			else
			{
				r[i] = (String)v.elementAt(i);
			}
		}
		return r;
	}

	public void run()
	{
		if (!isValidInput(userName, password))
		{
			result = new String[]
			{
			RESULT_REJECTED
			};
		}
		else
		{
			StringBuffer buffer = new StringBuffer("http://" + HOST
			+ "/hs/add.php?u=" + encode(userName) + "&p=" + password + "&l=" + level + "&g="
			+ gameId + "&s=" + score);
			// Extra pairs are sent as n=count followed by p1/v1, p2/v2 and so on, but only when
			// paramCount equals both array lengths. Otherwise no n is added.
			if (paramCount == 0)
			{
				buffer.append("&n=0");
			}
			else if (paramCount == paramNames.length
			&& paramCount == paramValues.length)
			{
				buffer.append("&n=" + paramCount);
				for (int i = 0; i < paramCount; i++)
				{
					buffer.append("&p" + (i + 1) + "=" + paramNames[i]);
					buffer.append("&v" + (i + 1) + "=" + encode(paramValues[i]));
				}
			}
			String response = fetch(buffer.toString());
			if (response != null)
			{
				result = parseResponse(response);
			}
			else
			{
				result = new String[]
				{
				RESULT_FAILED
				};
			}
		}
	}

	/**
	 * Keeps ASCII letters, digits and '_' and percent-encodes every other UTF-8 byte. The platform
	 * charset is used if UTF-8 is unsupported.
	 */
	private static String encode(String s)
	{
		StringBuffer buffer = new StringBuffer();
		byte[] data;
		try
		{
			data = s.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			data = s.getBytes();
		}
		for (int i = 0; i < data.length; i++)
		{
			int c = data[i] & 0xff;
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_')
				buffer.append((char)c);
			else
				buffer.append('%').append(Integer.toHexString(c | 0x100).substring(1).toUpperCase());
		}
		return buffer.toString();
	}

	/**
	 * Reads four hex digits as one char code, for example "0041" gives 'A'.
	 */
	private static String decodeHexChar(String code)
	{
		return String.valueOf((char)Long.parseLong(code.trim(), 16));
	}

	private static String decodeUnicodeEscapes(byte[] data)
	{
		StringBuffer buffer = new StringBuffer(data.length);
		StringBuffer code = null;
		int i;
		// 変換に時間がかかるので数値比較で置換対象を手早く絞る
		for (i = 0; i < data.length; i++)
		{
			// an escape is a backslash, 'u' and four hex digits (6 bytes)
			if (i <= data.length - 6 && data[i] == '\\' && data[i + 1] == 'u')
			{
				// data[i]d = '\\' data[i+1]d = 'u'
				i += 5;
				// After i += 5, i is at the last hex digit, so the digits sit at i-3..i. For an
				// escape at 0 that is bytes 2 to 5.
				code = new StringBuffer(4);
				for (int j = i - 3; j <= i; j++)
				{
					code.append((char)data[j]);
				}
				buffer.append(decodeHexChar(code.toString()));
				continue;
			}
			buffer.append((char)data[i]);
		}
		return buffer.toString();
	}
}
