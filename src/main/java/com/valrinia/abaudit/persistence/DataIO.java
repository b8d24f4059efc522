/*
 * Reads and writes closeout records in the couts table of the database at Constants.URL_COUTS,
 * using SQL in SQLite syntax. Every method opens and closes its own connection. touchDB creates
 * the table, getCloseouts and deleteCloseouts read and remove rows, importAuditDB maps rows from
 * another database's Out table, importDB merges a database with the same couts layout, and
 * backupDB copies the whole database. Because cout_date is the primary key and both imports use
 * INSERT OR IGNORE, a record whose date already exists is skipped, not replaced.
 */
package com.valrinia.abaudit.persistence;

import com.valrinia.abaudit.contract.Constants;
import com.valrinia.abaudit.model.AuditBase;
import com.valrinia.abaudit.model.Closeout;
import com.valrinia.abaudit.util.AppLogger;
import com.valrinia.abaudit.util.SoundBox;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

public class DataIO
{	
	/**
	 * Row cap used by the default query in getCloseouts.
	 */
	public static final int QUERY_LIMIT = 1000;
	/**
	 * Its value carries no meaning; importAuditDB inverts it so that every import fires change
	 * listeners.
	 */
	public static final BooleanProperty sTriggerRefresh = new SimpleBooleanProperty(false);

	public static List<Closeout> getCloseouts(String query)
	{
		List<Closeout> cout = new ArrayList<>();
		
		try(Connection conn = DriverManager.getConnection(Constants.URL_COUTS))
		{
			// A null query returns the newest 1000 rows by date; a caller's own query must yield
			// every column read below.
			query = (query == null) ? "SELECT * FROM couts ORDER BY cout_date DESC LIMIT " + QUERY_LIMIT + ";" : query;
			ResultSet rs = conn.createStatement().executeQuery(query);
			
			while(rs.next())
				cout.add(new Closeout(
						rs.getLong("cout_date"),
						rs.getString("manager"),
						rs.getString("cashier"),
						rs.getString("register"),
						rs.getBoolean("bio"),
						rs.getDouble("expected"), 
						rs.getDouble("bank"),
						rs.getDouble("pickup"),
						rs.getDouble("take"),
						rs.getDouble("other"),
						rs.getString("denom"))
				);
		}
		
		catch(SQLException ex)
		{
			// Errors are logged, not thrown, so the caller gets whatever rows were read before the
			// failure, possibly none.
			AppLogger.getInstance().log(ex.getMessage(), DataIO.class.getName(), Level.SEVERE);
		}
		
		return cout;
	}
	
	public static void deleteCloseouts(List<AuditBase> records) throws SQLException
	{
		try(Connection conn = DriverManager.getConnection(Constants.URL_COUTS);
			PreparedStatement ps = conn.prepareStatement("DELETE FROM couts WHERE cout_date = ?;");)
		{
			// Deletes run in one transaction committed only after every date is processed; an SQL
			// error is logged and rethrown to the caller.
			conn.setAutoCommit(false);
			
			for(AuditBase a : records)
			{
				// Rows are matched by date alone, which is the primary key.
				ps.setLong(1, a.getDate());
				ps.executeUpdate();
			}
			
			conn.commit();
		}		
		catch(SQLException ex)
		{
			AppLogger.getInstance().log(ex.getMessage(), DataIO.class.getName(), Level.SEVERE);
			throw ex;
		}
	}
	
	public static void importAuditDB(File adb) throws SQLException
	{
		try(Connection conn = DriverManager.getConnection(Constants.URL_COUTS);
			PreparedStatement attachStatement = conn.prepareStatement("ATTACH DATABASE ? AS source;");
			PreparedStatement insert = conn.prepareStatement("INSERT OR IGNORE INTO couts VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");)
		{
			attachStatement.setString(1, adb.getAbsolutePath());
			attachStatement.execute();
			// Reads every row of the attached file's Out table, whatever the count, including
			// none.
			ResultSet rs = conn.createStatement().executeQuery("SELECT * FROM source.Out;");

			while(rs.next())
			{
				// Values are bound by position because the insert names no columns, so they must
				// follow touchDB's column order; fields the source lacks get empty text or 0.
				insert.setString(1, "");				//	cout_id
				insert.setLong(2, rs.getLong("create_date"));	//	date
				insert.setString(3, "");				//	abs_id
				insert.setString(4, "");				//	hw_id
				insert.setInt(5, 0);					//	flags
				insert.setString(6, "");				//	note
				insert.setString(7, clip32(rs.getString("user_id")));
				insert.setString(8, clip32(rs.getString("cas_id")));
				insert.setString(9, clip32(rs.getString("reg_id")));
				insert.setInt(10, rs.getInt("clear"));	//	bio
				insert.setDouble(11, rs.getDouble("expected"));
				insert.setDouble(12, rs.getDouble("bank"));
				insert.setDouble(13, rs.getDouble("pick_up"));
				insert.setDouble(14, rs.getDouble("take"));
				insert.setDouble(15, rs.getDouble("other_media"));
				insert.setString(16, getDenomString(rs));

				// A row whose create_date already exists as a cout_date is silently ignored.
				insert.executeUpdate();
			}
			
			// Reached only after all rows were inserted; an SQL error skips both the refresh and
			// the sound.
			sTriggerRefresh.set(!sTriggerRefresh.get());
			SoundBox.playSound(SoundBox.Sound.MONEY_BELL);
		}
	}
	
	public static void touchDB() throws SQLException
	{
		try(Connection conn = DriverManager.getConnection(Constants.URL_COUTS);)
		{
			Statement createDefault = conn.createStatement();
			// A WITHOUT ROWID table needs a primary key; using cout_date means two closeouts with
			// the same date cannot coexist.
			createDefault.execute
			(
				"CREATE TABLE IF NOT EXISTS couts (" +
				"\tcout_id TEXT," +
				"\tcout_date INTEGER," +			//	date
				"\tabs_id TEXT," +
				"\thw_id TEXT," +
				"\tflags INTEGER," +
				"\tnote TEXT," +
				"\tmanager TEXT," +
				"\tcashier TEXT," +
				"\tregister TEXT," +
				"\tbio INTEGER," +
				"\texpected REAL," +
				"\tbank REAL," +
				"\tpickup REAL," +
				"\ttake REAL," +
				"\tother REAL," +
				"\tdenom TEXT," +
				
				"\tPRIMARY KEY(cout_date)) WITHOUT ROWID;" );
		}
	}
	
	public static void backupDB(File diskDestination) throws SQLException
	{
		try(Connection conn = DriverManager.getConnection(Constants.URL_COUTS);
			PreparedStatement ps = conn.prepareStatement("VACUUM main INTO ?;"))
		{
			ps.setString(1, diskDestination.getAbsolutePath());
			// Writes a compacted copy of the main database to the given path.
			ps.executeUpdate();
		}
	}
	
	public static void importDB(File diskSource) throws SQLException
	{
		try(Connection conn = DriverManager.getConnection(Constants.URL_COUTS);
			PreparedStatement ps = conn.prepareStatement("ATTACH DATABASE ? AS source;"))
		{
			ps.setString(1, diskSource.getAbsolutePath());
			ps.execute();
			
			Statement st = conn.createStatement();
			// SELECT * copies by position, so the source couts table needs the same column count
			// and order; rows with existing dates are ignored.
			st.execute("INSERT OR IGNORE INTO couts SELECT * from source.couts;");
			
			st = conn.createStatement();
			st.execute("DETACH DATABASE 'source'");
			
			AppLogger.getInstance().log("db successfuly detached", DataIO.class.getName(), Level.INFO);
		}
	}
	
	/**
	 * Builds colon-separated triples of label, piece count and amount for each positive column,
	 * dollar notes first and then cents. It then drops the leading colon, and returns "" when
	 * nothing is positive.
	 */
	private static String getDenomString(final ResultSet rs) throws SQLException
	{
		StringBuilder sb = new StringBuilder();
		
		//	add Z
		sb.append((rs.getDouble("z100") > 0) ? ":$100:" + (int)(rs.getDouble("z100") / 100) + ":" + String.format("%.2f", rs.getDouble("z100")) : "");
		sb.append((rs.getDouble("z50") > 0) ? ":$50:" + (int)(rs.getDouble("z50") / 50) + ":" + String.format("%.2f", rs.getDouble("z50")) : "");
		sb.append((rs.getDouble("z20") > 0) ? ":$20:" + (int)(rs.getDouble("z20") / 20) + ":" + String.format("%.2f", rs.getDouble("z20")) : "");
		sb.append((rs.getDouble("z10") > 0) ? ":$10:" + (int)(rs.getDouble("z10") / 10) + ":" + String.format("%.2f", rs.getDouble("z10")) : "");
		sb.append((rs.getDouble("z5") > 0) ? ":$5:" + (int)(rs.getDouble("z5") / 5) + ":" + String.format("%.2f", rs.getDouble("z5")) : "");
		sb.append((rs.getDouble("z2") > 0) ? ":$2:" + (int)(rs.getDouble("z2") / 2) + ":" + String.format("%.2f", rs.getDouble("z2")) : "");
		sb.append((rs.getDouble("z1") > 0) ? ":$1:" + (int)(rs.getDouble("z1") / 1) + ":" + String.format("%.2f", rs.getDouble("z1")) : "");
		
		//	add Y
		sb.append((rs.getDouble("y100") > 0) ? ":c100:" + (int)(rs.getDouble("y100")) + ":" + String.format("%.2f", rs.getDouble("y100")) : "");
		sb.append((rs.getDouble("y50") > 0) ? ":c50:" + (int)(rs.getDouble("y50") * 2) + ":" + String.format("%.2f", rs.getDouble("y50")) : "");
		sb.append((rs.getDouble("y25") > 0) ? ":c25:" + (int)(rs.getDouble("y25") * 4) + ":" + String.format("%.2f", rs.getDouble("y25")) : "");
		// Rounded, not truncated, because the product can land just below a whole number: 0.29 *
		// 100 is 28.999999999999996, which (int) alone would turn into 28.
		sb.append((rs.getDouble("y10") > 0) ? ":c10:" + (int)Math.round(rs.getDouble("y10") * 10) + ":" + String.format("%.2f", rs.getDouble("y10")) : "");
		sb.append((rs.getDouble("y5") > 0) ? ":c5:" + (int)Math.round(rs.getDouble("y5") * 20) + ":" + String.format("%.2f", rs.getDouble("y5")) : "");
		sb.append((rs.getDouble("y1") > 0) ? ":c1:" + (int)Math.round(rs.getDouble("y1") * 100) + ":" + String.format("%.2f", rs.getDouble("y1")) : "");
		
		return sb.length() > 1 ? sb.toString().substring(1) : "";
	}
	
	private static String clip32(String value)
	{
		// Null or blank input gives ""; longer text keeps only its first 32 characters.
		if(value == null || value.isBlank()) return "";
		
		if(value.length() > 32) value = value.substring(0, 32);
		
		return value;
	}
	
}
