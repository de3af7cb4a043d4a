/*
 * Keeps the top five scores and names for each of four difficulties in static arrays, and stores
 * them and SoundManager's settings bytes as single records in two RMS stores. getRank frees a slot
 * for a new score by shifting lower entries down, and the caller fills that slot. isLocked reads
 * the same table to gate difficulties.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class HighScoreStore
{
	/**
	 * Indexed [difficulty][rank] with rank 0 highest; getRank depends on each row being in
	 * descending order.
	 */
	static short[][] scores = new short[4][5];
	static String[][] names = new String[4][5];
	static Form entryForm;
	
	/**
	 * unlockScores[d] is the best score on difficulty d needed to open difficulty d + 1.
	 */
	final static int [] unlockScores = new int[] { 8000, 10000, 12000};

	public static Image readImage( DataInputStream dis, boolean sizeDefined ) throws Exception
	{
		Image image = null;
		// A short length prefix sizes the buffer, or else a fixed 4096 bytes are read; the loop
		// ends when the buffer is full or read returns 0 or -1.
		byte[] data = new byte[ sizeDefined ? dis.readShort() : 4096 ];

		int filled = 0, count;
		while ( filled < data.length && ( count = dis.read( data, filled, data.length - filled ) ) > 0 )
			filled += count;
		image = DirectUtils.createImage( data, 0, data.length );

		data = null;

		return image;
	}


	public static Form createEntryForm( String title, String label, String button )
	{
		// The form is built only on the first call; later calls return it and ignore their
		// arguments.
		if ( entryForm == null )
		{
			entryForm = new Form( title );
			entryForm.append( new TextField( label, "", 5, TextField.ANY ) );
			entryForm.addCommand( new Command( button, Command.OK, 1 ) );
		}
		
		return entryForm;
	}



	public static void loadSettings()
	{
		try
		{
			RecordStore recordStore = RecordStore.openRecordStore( "s", true );
			
			RecordEnumeration renum = recordStore.enumerateRecords( null, null, false );
			
			// Only the first enumerated record is read; an empty store keeps the default settings.
			if ( renum.hasNextElement() )
			{
				SoundManager.settings = renum.nextRecord();

			}

			renum.destroy();
			renum = null;
			
			recordStore.closeRecordStore();
			recordStore = null;
			
			System.gc();
		}
		catch ( Exception e ) {}
	}

	

	public static void saveSettings()
	{
		try
		{
			RecordStore recordStore = RecordStore.openRecordStore( "s", true );

			// Deletes the record with the ID just below the next one, the last one added, so the
			// store holds a single record.
			if ( recordStore.getNumRecords() > 0 )
				recordStore.deleteRecord( recordStore.getNextRecordID() - 1 );


			recordStore.addRecord( 
				SoundManager.settings, 0, SoundManager.settings.length
				);
			
			recordStore.closeRecordStore();
			recordStore = null;
			System.gc();
		}
		catch ( Exception e ) {}
	}
	
	

	public static void loadScores()
	{

		int abort = SoundManager.abortFlag;
		RecordStore recordStore = null;
		
		try
		{
			for ( int i = 0; i < 4; i++ )
			{
				for ( int j = 0; j < 5; j++ )
				{
					// The table is cleared first, so an empty store leaves zeros and empty names.
					scores[i][j] = 0;
					names[i][j] = "";

					if(abort!=0)break;
					
				}
				if(abort!=0)break;	
			}

			recordStore = RecordStore.openRecordStore( "h", true );
			
			RecordEnumeration renum = recordStore.enumerateRecords( null, null, false );
			
			if ( renum.hasNextElement() )
			{
				byte[] data = renum.nextRecord();
				DataInputStream dis = new DataInputStream( new ByteArrayInputStream( data ) );
				
				// Record layout: per difficulty, five pairs of a short score and a UTF name, 20
				// pairs in all.
				for ( int i = 0; i < 4; i++ )
				{
					
					for ( int j = 0; j < 5; j++ )
					{
						scores[i][j] = dis.readShort();
						names[i][j] = dis.readUTF();

					
					
					if(abort!=0)break;	
				}
					if(abort!=0)break;	
				}
				dis.close();
				
				data = null;
			}

			renum.destroy();
			renum = null;
			
			recordStore.closeRecordStore();
			recordStore = null;
			
			System.gc();
		}
		catch ( Exception e )
		{
			try
			{
				recordStore.closeRecordStore();
			}
			catch ( Exception e2 ) {}
		}
	}



	public static void saveScores()
	{
		int abort = SoundManager.abortFlag;
		
		try
		{
			RecordStore recordStore = RecordStore.openRecordStore( "h", true );

			if ( recordStore.getNumRecords() > 0 )
				recordStore.deleteRecord( recordStore.getNextRecordID() - 1 );

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream( baos );

			for ( int i = 0; i < 4; i++ )
			{
				
				for ( int j = 0; j < 5; j++ )
				{
					dos.writeShort( scores[i][j] );
					if(abort!=0)break;
					
					// A null name is written as an empty string, so every score is followed by a
					// readable name.
					if ( names[i][j] != null )
					{
						dos.writeUTF( names[i][j] );
							if(abort!=0)
						dos.writeUTF( "" );
					}
					else
					{
						dos.writeUTF( "" );
					}
					
					
					if(abort!=0)break;
				}
					if(abort!=0)break;	
			}

			byte[] data = baos.toByteArray();
			baos.close();
			baos = null;

			dos.close();
			dos = null;

			recordStore.addRecord( data, 0, data.length );
			data = null;

			recordStore.closeRecordStore();
			recordStore = null;
			
			System.gc();
		}
		catch ( Exception e ) {}
	}



	/**
	 * Returns the first rank whose stored score the new score is not below, so a tie goes ahead of
	 * the old entry, or -1 if it is below all five. Example: row 900, 700, 500, 300, 100 and score
	 * 500 give rank 2; ranks 2 and 3 move to 3 and 4, 100 drops out, and slot 2 keeps 500 until
	 * the caller writes it.
	 */
	public static int getRank( int score, int difficulty )
	{
		int abort = SoundManager.abortFlag;
		
		int i = 0;
		while ( ( i < 5 ) && ( score < scores[difficulty][i]) )
		{
			i++;
			if(abort!=0)break;
		}

		if ( i >= 5 )
			return -1;

		int j = 4;
		while ( j > i )
		{
			scores[difficulty][j] = scores[difficulty][j - 1];
			names[difficulty][j] = names[difficulty][j - 1];
			j--;
			if(abort!=0)break;
		}
			
		return i;
	}
	
	/**
	 * Difficulty 0 is never locked; a later one stays locked until the best score of the one
	 * before it reaches unlockScores.
	 */
	public static boolean isLocked( int difficulty )
	{
		switch( difficulty )
		{
		case 0:
			return false;
			
		default:
			// Example: difficulty 2 stays locked while the best score on difficulty 1 is below
			// 10000.
			if( scores[difficulty - 1][0] < unlockScores[difficulty - 1] )
				return true;
			
			break;
		}
		
		return false;
	}

}
