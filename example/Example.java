/*
 * Connects to a database named by environment variables, with fallbacks, and recreates a producto
 * table. It then runs each SimpleQuery operation once and prints its result next to the SQL that
 * SimpleQuery reports for that call. One SimpleQuery wraps the connection for every call, and
 * mostrar reads getQueryRealizada right after each call. The calls run in order because later ones
 * act on rows inserted earlier.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import dbConnection.SimpleQuery;

/*
 * Ejemplo de uso de SimpleQuery contra la base de datos de DB_URL, DB_USER y DB_PASSWORD
 * */
public class Example {

	public static void main(String[] args) throws Exception {
		Connection con = DriverManager.getConnection(
				System.getenv().getOrDefault("DB_URL", "jdbc:postgresql://localhost:5432/test"),
				System.getenv().getOrDefault("DB_USER", "postgres"),
				System.getenv().getOrDefault("DB_PASSWORD", ""));
		// The Statement is closed before SimpleQuery gets the connection; dropping first lets
		// reruns start from an empty table.
		try (Statement st = con.createStatement()) {
			st.execute("drop table if exists producto");
			st.execute("create table producto (id int, nombre varchar(50), precio double precision, activo boolean, alta date)");
		}
		SimpleQuery sq = new SimpleQuery(con);

		mostrar("insertOne", sq.insertOne("producto", "nombre", "string", "sal"), sq);
		Calendar alta = new GregorianCalendar(2024, Calendar.MARCH, 5);
		String[] campos = {"id", "nombre", "precio", "activo", "alta"};
		// tipos pairs by index with campos and with each values array, so all three arrays must
		// keep the same length and order.
		String[] tipos = {"int", "string", "double", "boolean", "Calendar"};
		mostrar("insert", sq.insert("producto", campos, tipos, new Object[]{1, "pan", 1.2, true, alta}), sq);
		mostrar("insert", sq.insert("producto", campos, tipos, new Object[]{2, "leche", 0.9, false, alta}), sq);
		mostrar("insert", sq.insert("producto", campos, tipos, new Object[]{3, "queso", 6.5, true, alta}), sq);
		mostrar("selectOne", sq.selectOne("producto", "nombre", "id = 2"), sq);
		mostrar("updateOne", sq.updateOne("producto", "precio", "double", 1.5, "id = 1"), sq);
		mostrar("update", sq.update("producto", new String[]{"nombre", "activo"}, new String[]{"string", "boolean"},
				new Object[]{"leche entera", true}, "id = 2"), sq);
		mostrar("borrar", sq.borrar("producto", "id", "int", 3), sq);
		// This overload takes a raw condition and removes the row insertOne added with a null id.
		mostrar("borrar", sq.borrar("producto", "id is null"), sq);
		// With limit and offset both 0, every row matching activo is returned, ordered by id.
		mostrar("select", sq.select("producto", new String[]{"id", "nombre", "precio", "activo", "alta"}, "activo", "id", 0, 0), sq);
		sq.closeConnection();
	}

	static void mostrar(String metodo, Object resultado, SimpleQuery sq) {
		// select returns Object[][], so deepToString prints the rows; other results go through
		// String.valueOf, which prints null as "null".
		String texto = resultado instanceof Object[][] ? Arrays.deepToString((Object[][]) resultado) : String.valueOf(resultado);
		System.out.println(metodo + " -> " + texto + "   [" + sq.getQueryRealizada() + "]");
	}
}
