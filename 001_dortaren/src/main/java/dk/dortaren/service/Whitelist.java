/*
 * Decides whether a CVR number is whitelisted for a service key by looking for a matching row in
 * whitelist_config. The public isAllowed looks up the java:/WhitelistDS data source once, caches
 * it in a static field, and closes the connection it opens; the package-level overload runs the
 * same query on a caller's connection and leaves it open.
 */
package dk.dortaren.service;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class Whitelist {
	
	private static volatile DataSource dataSource = null;
	/**
	 * Any returned row means the pair is allowed, so the selected value itself is never read.
	 */
	private static final String queryWhitelist = "select 1 from whitelist_config c where c.cvr=? and c.service_key=?";
	
	protected Whitelist(){}

	/**
	 * Makes sure a connection is closed. Use connection given and call actual implementation method.
	 */
	public static boolean isAllowed(String cvr, String whitelistId){

		Whitelist me = new Whitelist();
		Connection connection = null; 
		try {
			if (dataSource == null){
                InitialContext context = new InitialContext();
				dataSource = (DataSource)context.lookup("java:/WhitelistDS");
			}
			
			connection = me.getConnection();
			return me.internalIsAllowed(cvr, whitelistId, connection);
	        
		} catch (NamingException e) {
			throw new RuntimeException(e);
		} finally {
			close(connection);
		}
	}
	
	/** 
	 * Package protected; uses the given connection without closing it.
	 */
	static boolean isAllowed(String cvr, String whitelistId, Connection connection){
		return new Whitelist().internalIsAllowed(cvr, whitelistId, connection);
	}
	
	private Connection getConnection(){
		try{
			return dataSource.getConnection();
		}catch(SQLException e){
			throw new RuntimeException("Unable to get connection from datasource", e);
		}
	}

	private boolean internalIsAllowed(String cvr, String whitelistId, Connection connection){
		if (cvr == null){
			// Only cvr is checked; a null whitelistId binds as SQL NULL, which compares as unknown
			// against every row, so no row matches and the result is false.
			throw new IllegalArgumentException("Input parameter cvr should not be null");
		}

        PreparedStatement statement = null;
        try {
            statement = connection.prepareStatement(queryWhitelist);
            statement.setString(1, cvr);
            statement.setString(2, whitelistId);
                        
            ResultSet resultSet = statement.executeQuery();
            // The result set is not closed here; closing the statement in the finally block closes
            // it too.
            return resultSet.next();
            
        } catch (SQLException e) {
            throw new RuntimeException("Unable to query datasource WhitelistDS, cvr: " + cvr, e);
        } finally {
            close(statement);
        }
	}

	private static void close(PreparedStatement statement){
		// Close failures are swallowed so they never replace the query's result or an exception
		// already being thrown.
		if (statement != null){
        	try {
				statement.close();
			} catch (SQLException e){
				// ignore
			}
        }
	}
	
    private static void close(Connection connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                // ignore
            }
        }
	}
}
