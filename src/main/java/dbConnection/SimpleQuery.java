package dbConnection;

import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;

/**
 * Builds SQL statements from table, column and condition strings, binding only the values as
 * parameters. All methods share one connection and record the last statement in lastQuery.
 */
public class SimpleQuery {
	
	String lastQuery;
	Connection con;
	
	
	/*
	 * Constructor de la clase, que define la conexión con la base de datos
	 * */
	public SimpleQuery(Connection con) {
		this.con = con;
	}//SimpleQuery

	/*
	 * Método que inserta una tupla en una tabla
	 * @String tabla - nombre de la tabla
	 * @campo - nombre del campo
	 * @String tipo - String con el tipo
	 * @valor - Object con el contenido
	 * 
	 * @return int - return 0 en caso de error en la consulta return 1 en caso de insertar correctamente 
	 * */
	public int insertOne(String tabla, String campo, String tipo, Object valor){
		int codigo = 0;
		boolean tipoValido = true;
		String sentencia = "insert into "+tabla+" ("+campo+") values (?)";
		PreparedStatement consulta;
		try {
			consulta = con.prepareStatement(sentencia);
			switch (tipo) {
				case "bytes":
				case "byte":
				case "byte[]":
					consulta.setBytes(1, (byte[]) valor);
					break;
				case "string":
					consulta.setString(1, (String) valor);
					break;
				case "int":
				case "integer":
					// The cast unboxes an Integer. Any other boxed type, such as a Long, throws
					// ClassCastException, which the generic handler turns into a return of 0 and a
					// closed connection.
					consulta.setInt(1, (int) valor);
					break;
				case "double":
					consulta.setDouble(1, (double) valor);
					break;
				case "float":
					consulta.setFloat(1, (float) valor);
					break;
				case "long":
					consulta.setLong(1, (long) valor);
					break;
				case "boolean":
					consulta.setBoolean(1, (boolean) valor);
					break;
				case "inputStream":
				case "binaryStream":
					consulta.setBinaryStream(1, (InputStream)valor);
					break;
				case "Calendar":
					Calendar auxCalendar = (Calendar)valor;
					// Only the instant in milliseconds is carried over, and it is sent as a SQL
					// DATE value.
					consulta.setDate(1, new java.sql.Date(auxCalendar.getTimeInMillis()));
					break;
				case "blob":
					consulta.setBlob(1, (Blob)valor);
					break;
				default:
					tipoValido = false;
			}			
			// The text is taken after binding and before execution, and it is stored even when the
			// type is rejected. Its content is whatever the driver's toString produces.
			lastQuery = consulta.toString();	
			if (tipoValido){
				codigo = consulta.executeUpdate();
			}
			else {
				// -1 means the type key was not recognised and nothing ran. 0 means an exception
				// occurred and the connection was closed. Any other value is the affected row
				// count from executeUpdate.
				codigo = -1;
			}
			consulta.close();
		}
		catch(SQLException sqle) {
			System.err.print("Hubo un error durante la ejecuci\u00ef\u00bf\u00bdn de la consulta\n");
			sqle.printStackTrace();
			// After any failure the connection held by this instance is closed, so later calls on
			// it fail and return their error value.
			closeConnection();
		}
		catch(Exception ex) {
			System.err.print("Hubo un error desconocido durante la ejecuci\u00ef\u00bf\u00bdn de la consulta\n");
			ex.printStackTrace();
			closeConnection();
		}		
		return codigo;
	}//insertOne
	
	/**Método que inserta una tupla en una tabla
	* @param table Nombre de la tabla
	* @param fields Lista con todos los campos
	* @param types Lista de los tipos de cada uno de los datos introducidos (Debe ser en orden)
	* @param values Lista de los valores de todos los que se quieren añadir (Debe ser en orden)
	* @return Devuelve el código de las columnas insertadas. -1 si falla
	*/
	public int insert (String table, String[] fields, String[] types, Object[] values){
		int returnCode = 0;
		boolean validType = true;
		String query = "insert into ";
		boolean coma = false;
		String lineaValues = "";
		PreparedStatement stm;
		Calendar auxCalendar;
		try {
			// A separator is needed only with more than one field. With a single field the loop
			// below does not run.
			if (fields.length>1){
				coma=true;
			}
			// An empty fields array throws here, which is caught below, closes the connection and
			// returns 0.
			query=query+table+" ("+fields[0];
			lineaValues = lineaValues + "? ";
			for (int i=1; i<fields.length; i++){
				if (coma){
					query=query+", ";
					lineaValues=lineaValues+", ";
				}
				query=query+fields[i]+" ";
				lineaValues=lineaValues+"? ";
			}
			query=query+") values ("+lineaValues+")";
			
			stm = con.prepareStatement(query);
			// Parameters are bound up to values.length, and types is indexed in step. types needs
			// at least as many entries as values, and values as many as fields, for every
			// placeholder to be set.
			for (int i=0; i<values.length; i++){
				switch (types[i]) {
				case "bytes":
				case "byte[]":
				case "byte":
					stm.setBytes(i+1, (byte[]) values[i]);
					break;
				case "string":
					stm.setString(i+1, (String) values[i]);
					break;
				case "int":
				case "integer":
					stm.setInt(i+1, (int) values[i]);
					break;
				case "double":
					stm.setDouble(i+1, (double) values[i]);
					break;
				case "float":
					stm.setFloat(i+1, (float) values[i]);
					break;
				case "long":
					stm.setLong(i+1, (long) values[i]);
					break;
				case "boolean":
					stm.setBoolean(i+1, (boolean) values[i]);
					break;
				case "inputStream":
				case "stream":
				case "binaryStream":
					stm.setBinaryStream(i+1, (InputStream)values[i]);
					break;
				case "Calendar":
					auxCalendar = (Calendar)values[i];
					stm.setDate(i+1, new java.sql.Date(auxCalendar.getTimeInMillis()));
					break;
				case "blob":
					stm.setBlob(i+1, (Blob)values[i]);
					break;
				default:
					validType = false;
				}
			}			
			lastQuery = stm.toString();
			if (validType){
				returnCode = stm.executeUpdate();
			}
			else {
				returnCode = -1;
			}
			stm.close();
		}
		
		catch(SQLException sqle) {
			System.err.print("Hubo un error durante la ejecuci\u00ef\u00bf\u00bdn de la consulta\n");
			sqle.printStackTrace();
			closeConnection();
		}
		catch(Exception ex) {
			System.err.print("Hubo un error desconocido durante la ejecuci\u00ef\u00bf\u00bdn de la consulta\n");
			ex.printStackTrace();
			closeConnection();
		}	
		return returnCode;
	}//insert
	
	/*
	 * Método que selecciona el contenido de una fila de una table en base a una condición y devuelve el valor como object
	 * @String tabla - nombre de la tabla
	 * @campo - nombre del campo
	 * @String condicion - condicion
	 * 
	 * @return object - Pojo que devuelve un objeto, habrá que realizar el cast al objeto 
	 * ejemplo: (String)
	 * */
	public Object selectOne(String tabla, String campo, String condicion) {
		String sentencia = "select "+campo+" from "+tabla+" WHERE "+condicion;
		PreparedStatement consulta;
		ResultSet resultado;
		Object lineaObjeto = null;
		
		try {
			consulta = con.prepareStatement(sentencia);
			lastQuery = consulta.toString();
			resultado = consulta.executeQuery();
			// Only the first column of the first row is returned. With no matching row, or on
			// error, the result is null.
			if (resultado.next()) {
				// Apunta a la primera columna, con lo que si se define tipo, podriamos hacer resultado.getTipo() directamente
				lineaObjeto = resultado.getObject(1);
			}
			consulta.close();
			
		}
		catch(SQLException sqle) {
			System.err.print("Hubo un error durante la ejecuci\u00ef\u00bf\u00bdn de la consulta\n");
			sqle.printStackTrace();
			closeConnection();
		}
		catch(Exception ex) {
			System.err.print("Hubo un error desconocido durante la ejecuci\u00ef\u00bf\u00bdn de la consulta\n");
			ex.printStackTrace();
			closeConnection();
		}	
		
		return lineaObjeto;
	}//selectOne
	
	/*
	 * Realiza un select de los campos a buscar para todas las tuplas de la tabla que coincidan con la condición. 
	 * En el caso de no especificar condicion solo ordenar campo , o definir uno de los dos, ponen valor vacio String ("") las condiciones, en la tabla indicada. 
	 * @param tabla - nombre de la tabla
	 * @param columnas [] - indica un vector de String al menos deben ser 1 String
	 * @param condicion - condicion también String
	 * @param orderBy - condición de ordenación ( igual que las condiciones)
	 * @return la fila completa de tipo object
	 * */
	public Object[][] select(String tabla, String[] columnas, String condicion, String orderBy, int limit, int offset) {
		String sentencia = "SELECT ";
		Object [][] resultado = null;
		PreparedStatement consulta;//Para la query con los datos
		PreparedStatement consultaCont;//Para la query que realiza el conteo de las filas seleccionadas
		ResultSet rs;
		ResultSet rsCont;
		boolean coma = false;
		int numFilas=0;
		// The column count comes from the requested names. Columns are read by position as
		// getObject(j+1) because JDBC columns start at 1.
		int numColumnas=columnas.length;
		
		for (String columna : columnas){
			//En el caso de que no sea el primero le añadimos la coma de separación
			if (coma){
				sentencia = sentencia + ", ";
			}
			//Añadimos la columna
			sentencia = sentencia + " " + columna + " ";
			coma = true;
		}//for each columna
		//Añadimos al final la tabla
		sentencia = sentencia + " FROM " + tabla;
		//Si se especifica limitación añadimos el WHERE
		if (!(condicion.isEmpty())){
			sentencia = sentencia + " WHERE " + condicion;
		}
		
		//Si se ha especificado el orderBy se aplica
		if (!(orderBy.isEmpty())){
			sentencia = sentencia + " ORDER BY " + orderBy;
		}
		
		//Se introduce el límite
		if (limit>0){
			sentencia = sentencia + " LIMIT " + limit;
		}
		
		//Se introduce el offset 
		if (offset>0){
			sentencia = sentencia + " OFFSET " + offset;
		}
		// The row count comes from wrapping the finished statement, LIMIT and OFFSET included, in
		// a count(*) subquery, so the array is sized before any data is read. For example, 25
		// matching rows with limit 10 and offset 20 give 5 rows.
		String sentenciaCont = "SELECT count(*) FROM (" + sentencia + ") AS cont";
				
		try {
			//Lanzamos la query para saber cuántas filas e seleccionan
			consultaCont = con.prepareStatement(sentenciaCont);
			rsCont = consultaCont.executeQuery();
			if (rsCont.next()) {
				numFilas= rsCont.getInt(1);
			}
			consultaCont.close();
			
			//Creamos el vector con la cantidad de filas que tiene
			resultado = new Object[numFilas][numColumnas];
			
			consulta = con.prepareStatement(sentencia);
			lastQuery = consulta.toString();
			rs =consulta.executeQuery();
			
			int i = 0;
			while (rs.next()) {
				for (int j = 0 ; j< numColumnas; j++){
					resultado[i][j] = rs.getObject(j+1);
				}
				i++;
			}		
			consulta.close();

		}
		
		catch(SQLException sqle) {
			System.err.print("Hubo un error durante la ejecuci\u00ef\u00bf\u00bdn de la consulta\n");
			sqle.printStackTrace();
			closeConnection();
			// On any error the partly filled array is dropped. Null then means failure, while a
			// zero-length array means no matching rows.
			resultado = null;
			}
		catch(Exception ex) {
			System.err.print("Hubo un error desconocido durante la ejecuci\u00ef\u00bf\u00bdn de la consulta\n");
			ex.printStackTrace();
			closeConnection();
			resultado = null;
			}
		return resultado;
	}//select
	
	/*
	 * Método que actualiza el contenido de una fila de una tabla en base a una condición
	 * @String tabla - nombre de la tabla
	 * @campo - nombre del campo
	 * @String condicion - condicion
	 * @Object valor - nuevo valor de tipo Object
	 * @String tipo - tipo al cual pertenece el valor, para un tipo String "string"
	 * @return int - return 0 en caso de error en la consulta
	 * 1 en caso de insertar correctamente
	 * actualización en la base de datos
	 * */
	public int updateOne(String tabla, String campo, String tipo, Object valor, String condicion){
		int codigo = 0;
		boolean tipoValido = true;
		// The type is lowercased here, so keys such as "calendar" and "inputstream" match in any
		// case. insertOne, insert and borrar compare case-sensitively and need "Calendar" and
		// "inputStream".
		tipo = tipo.toLowerCase();
		String sentencia = "update "+tabla+" set "+campo+" = ? WHERE "+condicion;
		PreparedStatement consulta;
		
		try {
			consulta = con.prepareStatement(sentencia);
			switch (tipo) {			
			case "number":
			case "int":
			case "integer":
				consulta.setInt(1, (int) valor);
				break;
			case "character varying":
			case "varchar":
			case "string":
				consulta.setString(1, (String) valor);
				break;
			case "double":
				consulta.setDouble(1, (double) valor);
				break;
			case "float":
				consulta.setFloat(1, (float) valor);
				break;
			case "long":
				consulta.setLong(1, (long) valor);
				break;
			case "boolean":
				consulta.setBoolean(1, (boolean) valor);
				break;
			case "blob":
				consulta.setBlob(1, (Blob)valor);
				break;
			case "inputstream":
			case "binarystream":
				consulta.setBinaryStream(1, (InputStream)valor);
				break;
			case "bytes":
			case "byte array":
			case "byte[]":
				consulta.setBytes(1, (byte[]) valor);
				break;
			
			case "calendar":
				Calendar auxCalendar = (Calendar)valor;
				consulta.setDate(1, new java.sql.Date(auxCalendar.getTimeInMillis()));
				break;
			default:
				tipoValido = false;
				break;
			}			
			lastQuery = consulta.toString();
			if (tipoValido){
				codigo = consulta.executeUpdate();
			}
			else {
				codigo = -1;
			}
			consulta.close();
			
		}
		catch(SQLException sqle) {
			System.err.print("Hubo un error durante la ejecuci\u00ef\u00bf\u00bdn de la consulta\n");
			sqle.printStackTrace();
			closeConnection();
		}
		catch(Exception ex) {
			System.err.print("Hubo un error desconocido durante la ejecuci\u00ef\u00bf\u00bdn de la consulta\n");
			ex.printStackTrace();
			closeConnection();
		}	
		return codigo;
	}//updateOne
	
	/**Método que actualiza un grupo de tuplas en una tabla
	* @param table Nombre de la tabla
	* @param fields Lista con todos los campos a actualizar
	* @param types Lista de los tipos de cada uno de los campos a actualizar (Debe ser en orden)
	* @param values Lista de los nuevos valores de todos los que se quieren actualizar (Debe ser en orden)
	* @return Devuelve el código de cambios hechos a la tabla. -1 si falla
	*/
	public int update (String table, String[] fields, String[] types, Object[] values, String condition){
		int returnCode = 0;
		int elementCount = 0;
		boolean validType = true;
		// coma is true only before the first field, so every later field is preceded by a comma.
		boolean coma = true;
		String query = "UPDATE "+table+" SET ";
		
		// Placeholders are built when any two of the three arrays have equal length. Types and
		// values are then read by the same index as fields, so each needs at least fields.length
		// entries.
		if (fields.length == types.length || fields.length == values.length || types.length == values.length){
			elementCount = fields.length;
			for (int i = 0; i < elementCount; i++){
				if (!coma){
					query=query+", ";
				}
				query=query+" "+fields[i]+" = ? ";
				coma=false;
			}
		}
		
		if (!condition.isEmpty()){
			query = query + " WHERE "+condition;
		}
		
		// Unlike the other methods, a failure here leaves the connection open. The statement is
		// closed by the try-with-resources block, and the method returns 0.
		try (PreparedStatement stm = con.prepareStatement(query)) {
			System.out.println(query);
			for (int i=0; i<elementCount; i++){
				System.out.println("bucle"+i);
				switch (types[i].toLowerCase()) {
					case "bytes":
					case "byte[]":
					case "byte array":
						stm.setBytes(i+1, (byte[]) values[i]);
						break;
					case "string":
					case "varchar":
					case "character varying":
						stm.setString(i+1, (String) values[i]);
						break;
					case "int":
					case "number":
					case "integer":
						stm.setInt(i+1, (int) values[i]);
						break;
					case "double":
						stm.setDouble(i+1, (double) values[i]);
						break;
					case "float":
						stm.setFloat(i+1, (float) values[i]);
						break;
					case "long":
						stm.setLong(i+1, (long) values[i]);
						break;
					case "boolean":
						stm.setBoolean(i+1, (boolean) values[i]);
						break;
					case "inputstream":
					case "binarystream":
						stm.setBinaryStream(i+1, (InputStream)values[i]);
						break;
					case "calendar":
						Calendar auxCalendar = (Calendar)values[i];
						stm.setDate(i+1, new java.sql.Date(auxCalendar.getTimeInMillis()));
						break;
					case "blob":
						stm.setBlob(i+1, (Blob)values[i]);
						break;
					default:
						validType = false;
				}
			}			
			lastQuery = stm.toString();
			System.out.println(query);
			
			if (validType){
				returnCode = stm.executeUpdate();
			}
			else {
				returnCode = -1;
			}
		}
		
		catch(SQLException sqle) {
			System.err.print("Hubo un error durante la ejecuci\u00ef\u00bf\u00bdn de la consulta\n");
			sqle.printStackTrace();
		}
		catch(Exception ex) {
			System.err.print("Hubo un error desconocido durante la ejecuci\u00ef\u00bf\u00bdn de la consulta\n");
			ex.printStackTrace();
		}	
		return returnCode;
	}//update
	
	/*
	 * Este método elimina tuplas en base a una condición determinada
	 * @String tabla - nombre de la tabla
	 * @String campo - nombre del campo
	 * @String tipo - tipo que contendrá el campo
	 * @Object valor - valor ya convertido a su tipo
	 * 
	 * @return int - return 0 en caso de error en la consulta
	 * 1 en caso de insertar correctamente
	 * */
	public int borrar(String tabla, String campo, String tipo, Object valor){
		boolean tipoValido = true;
		// Rows are matched by equality on a single column, and the type keys are case-sensitive as
		// in insertOne.
		String sentencia = "DELETE FROM "+tabla+" WHERE "+campo+" = ?";
		PreparedStatement consulta;
		int codigo = 0;
		try {
			consulta = con.prepareStatement(sentencia);
			switch (tipo) {			
				case "bytes":
				case "byte":
				case "byte[]":
					consulta.setBytes(1, (byte[]) valor);
					break;
				case "string":
					consulta.setString(1, (String) valor);
					break;
				case "int":
				case "integer":
					consulta.setInt(1, (int) valor);
					break;
				case "double":
					consulta.setDouble(1, (double) valor);
					break;
				case "float":
					consulta.setFloat(1, (float) valor);
					break;
				case "long":
					consulta.setLong(1, (long) valor);
					break;
				case "boolean":
					consulta.setBoolean(1, (boolean) valor);
					break;
				case "inputStream":
				case "binaryStream":
					consulta.setBinaryStream(1, (InputStream)valor);
					break;
				case "Calendar":
					Calendar auxCalendar = (Calendar)valor;
					consulta.setDate(1, new java.sql.Date(auxCalendar.getTimeInMillis()));
					break;
				case "blob":
					consulta.setBlob(1, (Blob)valor);
					break;
				default:
					tipoValido = false;
			}
			lastQuery = consulta.toString();
			if (tipoValido){
				codigo = consulta.executeUpdate();
			}
			else {
				codigo = -1;
			}
			consulta.close();
		}
		catch(SQLException sqle) {
			System.err.print("Hubo un error durante la ejecuci\u00ef\u00bf\u00bdn de la consulta\n");
			sqle.printStackTrace();
			closeConnection();
		}
		catch(Exception ex) {
			System.err.print("Hubo un error desconocido durante la ejecuci\u00ef\u00bf\u00bdn de la consulta\n");
			ex.printStackTrace();
			closeConnection();
		}	
		return codigo;
	}//borrarOne
	
	/*
	 * Este método elimina tuplas en base a una condición determinada
	 * @String tabla - nombre de la tabla
	 * @String condicion - condicion para transformar el formato query a String (No pueden incluirse palabras reservadas como Insert, Alter o Drop )
	 * 
	 * @return int - return 0 en caso de error en la consulta
	 * 1 en caso de insertar correctamente
	 * */
	public int borrar(String tabla, String condicion){
		String sentencia = "delete from "+tabla+" WHERE "+condicion;
		PreparedStatement consulta;
		int codigo = 0;
		boolean sentenciaValida = false;
		// The keyword test is a case-insensitive substring match over the whole condition. A
		// condition naming a column such as created_at contains "create", so it returns -1 without
		// executing.
		if (!(condicion.toLowerCase().contains("drop") || condicion.toLowerCase().contains("alter") || condicion.toLowerCase().contains("delete") || condicion.toLowerCase().contains("insert") || condicion.toLowerCase().contains("create"))){
			sentenciaValida = true;
		}
		try {
			consulta = con.prepareStatement(sentencia);
			lastQuery = consulta.toString();
			if (sentenciaValida){
				codigo = consulta.executeUpdate();
			}
			else {
				codigo = -1;
			}
			consulta.close();
		}
		catch(SQLException sqle) {
			System.err.print("Hubo un error durante la ejecuci\u00ef\u00bf\u00bdn de la consulta\n");
			sqle.printStackTrace();
			closeConnection();
		}
		catch(Exception ex) {
			System.err.print("Hubo un error desconocido durante la ejecuci\u00ef\u00bf\u00bdn de la consulta\n");
			ex.printStackTrace();
			closeConnection();
		}
		
		return codigo;
	}//borrar
	
	/*
	 * Devuelve la última query creada dentro de la clase, esta string no se compila puesto que PrepareStatement lo fuerza.
	 *
	 * @return String - return String con la query creada.
	 * */
	public String getQueryRealizada(){
		return lastQuery;
	}//getQueryRealizada
	
	/*
	 * Devuelve el objeto connection
	 *
	 * @return Connection - return con conexión a la base de datos.
	 * */
	public Connection getConnection(){
		return con;
	}//getConnection
	
	/**
	 * Método para cerrar la conexión a la base de datos
	 * 
	 */
	public void closeConnection(){
		// Also called by the error handlers of every method except update.
		try {
			con.close();
		}
		catch (SQLException e) {
			System.err.println("Ha habido un problema cerando la conexi\u00ef\u00bf\u00bdn en SimpleQuery:\n");
			e.printStackTrace();
		}
	}//closeConnection
}//SimpleQuery
