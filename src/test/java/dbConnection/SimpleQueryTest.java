/*
 * Tests SimpleQuery against a PostgreSQL table that each test drops, recreates and fills with five
 * rows (ids 1, 2, 3 and 9, plus one null id). The connection handed to SimpleQuery is closed after
 * each test. The helpers ejecutar, leer and contar each open their own connection, so checks read
 * the table apart from the connection under test. The tests cover affected-row counts, -1 for
 * unknown type names or forbidden words, and 0 or null after SQL errors. They also cover the
 * recorded query text and the closing of statements and connections.
 */
package dbConnection;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/*
 * Pruebas de SimpleQuery contra PostgreSQL (DB_URL, DB_USER, DB_PASSWORD)
 * */
class SimpleQueryTest {

	static final String TABLA = "simplequery_prueba";
	Connection con;
	SimpleQuery sq;

	static Connection conectar() throws SQLException {
		return DriverManager.getConnection(
				System.getenv().getOrDefault("DB_URL", "jdbc:postgresql://localhost:5432/test"),
				System.getenv().getOrDefault("DB_USER", "postgres"),
				System.getenv().getOrDefault("DB_PASSWORD", ""));
	}

	static void ejecutar(String sql) throws SQLException {
		try (Connection c = conectar(); Statement st = c.createStatement()) {
			st.execute(sql);
		}
	}

	static Object leer(String sql) throws SQLException {
		try (Connection c = conectar(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			// Returns the first column of the first row, or null when there are no rows.
			return rs.next() ? rs.getObject(1) : null;
		}
	}

	static long contar(String condicion) throws SQLException {
		// count(*) always yields one row, and the driver returns it as a Long that the cast
		// unboxes. condicion is pasted in as-is, so "true" counts every row.
		return (long) leer("select count(*) from " + TABLA + " where " + condicion);
	}

	@BeforeEach
	void crearTabla() throws SQLException {
		ejecutar("drop table if exists " + TABLA);
		ejecutar("create table " + TABLA + " (id int, nombre varchar(50), precio double precision, activo boolean, fecha date)");
		// The null-id row matters: it is left out by "id is not null" and by comparisons like "id
		// > 2", so that delete removes only 3 and 9 and leaves 3 rows.
		ejecutar("insert into " + TABLA + " (id, nombre) values (1, 'pan'), (2, 'leche'), (3, 'sal'), (9, 'miel'), (null, 'nada')");
		con = conectar();
		sq = new SimpleQuery(con);
	}

	@AfterEach
	void borrarTabla() throws SQLException {
		// Closed before the drop, which runs on a separate connection.
		con.close();
		ejecutar("drop table if exists " + TABLA);
	}

	@Test
	void insertOneInsertaElCampo() throws SQLException {
		assertEquals(1, sq.insertOne(TABLA, "nombre", "string", "aceite"));
		assertEquals(1, contar("nombre = 'aceite' and id is null"));
	}

	@Test
	void insertInsertaTodosLosCampos() throws SQLException {
		Calendar fecha = new GregorianCalendar(2024, Calendar.MARCH, 5);
		assertEquals(1, sq.insert(TABLA, new String[]{"id", "nombre", "precio", "activo", "fecha"},
				new String[]{"int", "string", "double", "boolean", "Calendar"},
				new Object[]{7, "queso", 4.5, true, fecha}));
		assertEquals(1, contar("id = 7 and nombre = 'queso' and precio = 4.5 and activo and fecha = '2024-03-05'"));
	}

	@Test
	void selectOneDevuelveElValor() {
		assertEquals("leche", sq.selectOne(TABLA, "nombre", "id = 2"));
	}

	@Test
	void selectDevuelveLasFilasConCondicionYOrden() {
		assertArrayEquals(new Object[][]{{9, "miel"}, {3, "sal"}},
				sq.select(TABLA, new String[]{"id", "nombre"}, "id > 2", "id desc", 0, 0));
	}

	@Test
	void updateOneActualizaConElTipoEnOtraCaja() throws SQLException {
		// The type name is given in uppercase, and the test expects it to be accepted like
		// "string".
		assertEquals(1, sq.updateOne(TABLA, "nombre", "VARCHAR", "pan integral", "id = 1"));
		assertEquals(1, contar("id = 1 and nombre = 'pan integral'"));
	}

	@Test
	void updateActualizaVariosCampos() throws SQLException {
		assertEquals(2, sq.update(TABLA, new String[]{"precio", "activo"}, new String[]{"double", "boolean"},
				new Object[]{1.25, false}, "id < 3"));
		assertEquals(2, contar("precio = 1.25 and not activo"));
		// Rows 3 and 9 keep a null precio; the null-id row is also untouched because null < 3 is
		// not true.
		assertEquals(0, contar("id >= 3 and precio is not null"));
	}

	@Test
	void borrarPorCampoBorraLasTuplas() throws SQLException {
		assertEquals(1, sq.borrar(TABLA, "id", "int", 3));
		assertEquals(0, contar("id = 3"));
		// Five seeded rows minus the deleted one leaves 4.
		assertEquals(4, contar("true"));
	}

	@Test
	void borrarPorCondicionBorraLasTuplas() throws SQLException {
		assertEquals(2, sq.borrar(TABLA, "id > 2"));
		assertEquals(3, contar("true"));
	}

	@Test
	void getQueryRealizadaDevuelveLaUltimaQuery() {
		sq.insertOne(TABLA, "nombre", "string", "aceite");
		// The expected text shows the value in quotes inside double parentheses, and later the
		// condition prefixed by an uppercase WHERE.
		assertEquals("insert into " + TABLA + " (nombre) values (('aceite'))", sq.getQueryRealizada());
		sq.selectOne(TABLA, "nombre", "id = 2");
		assertEquals("select nombre from " + TABLA + " WHERE id = 2", sq.getQueryRealizada());
	}

	@Test
	void closeConnectionCierraLaConexion() throws SQLException {
		sq.closeConnection();
		assertTrue(con.isClosed());
	}

	@Test
	void selectConLimiteYOffsetDevuelveSoloSusFilas() {
		String[] id = {"id"};
		// Non-null ids in order are 1, 2, 3, 9: limit 2 gives 1 and 2, and limit 0 with offset 3
		// gives only 9, so 0 means no limit.
		assertArrayEquals(new Object[][]{{1}, {2}}, sq.select(TABLA, id, "id is not null", "id", 2, 0));
		assertArrayEquals(new Object[][]{{9}}, sq.select(TABLA, id, "id is not null", "id", 0, 3));
		// An empty condition also returns the null id, which PostgreSQL sorts last ascending, so
		// offset 1 with limit 2 yields 2 and 3.
		assertArrayEquals(new Object[][]{{2}, {3}}, sq.select(TABLA, id, "", "id", 2, 1));
	}

	@Test
	void cadaMetodoCierraSusSentencias() throws SQLException {
		List<Statement> sentencias = new ArrayList<>();
		// The proxy forwards every Connection call to con and records any Statement returned,
		// whichever method created it.
		SimpleQuery vigilada = new SimpleQuery((Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[]{Connection.class}, (proxy, metodo, args) -> {
					Object devuelto = metodo.invoke(con, args);
					if (devuelto instanceof Statement) {
						sentencias.add((Statement) devuelto);
					}
					return devuelto;
				}));
		vigilada.insertOne(TABLA, "nombre", "string", "aceite");
		vigilada.insert(TABLA, new String[]{"id"}, new String[]{"int"}, new Object[]{7});
		vigilada.selectOne(TABLA, "nombre", "id = 2");
		vigilada.select(TABLA, new String[]{"id"}, "", "", 0, 0);
		vigilada.updateOne(TABLA, "nombre", "string", "otro", "id = 1");
		vigilada.update(TABLA, new String[]{"nombre"}, new String[]{"string"}, new Object[]{"otro"}, "id = 2");
		// The column does not exist, so this covers statement closing on a failing call too.
		vigilada.update(TABLA, new String[]{"no_existe"}, new String[]{"string"}, new Object[]{"otro"}, "id = 2");
		vigilada.borrar(TABLA, "id", "int", 3);
		vigilada.borrar(TABLA, "id = 9");
		assertEquals(10, sentencias.size());
		// Every recorded statement must be closed once its method has returned.
		for (Statement sentencia : sentencias) {
			assertTrue(sentencia.isClosed());
		}
	}

	@Test
	void unTipoDesconocidoDevuelveMenosUnoYNoEscribe() throws SQLException {
		assertEquals(-1, sq.insertOne(TABLA, "nombre", "texto", "aceite"));
		assertEquals(-1, sq.insert(TABLA, new String[]{"id", "nombre"}, new String[]{"int", "texto"}, new Object[]{7, "queso"}));
		assertEquals(-1, sq.updateOne(TABLA, "nombre", "texto", "otro", "id = 1"));
		assertEquals(-1, sq.update(TABLA, new String[]{"id", "nombre"}, new String[]{"int", "texto"}, new Object[]{8, "otro"}, "id = 1"));
		assertEquals(-1, sq.borrar(TABLA, "nombre", "texto", "pan"));
		// All five seeded rows remain and row 1 is unchanged, so -1 means nothing was written.
		assertEquals(5, contar("true"));
		assertEquals(1, contar("id = 1 and nombre = 'pan'"));
	}

	@Test
	void borrarConUnaPalabraProhibidaDevuelveMenosUnoYNoBorra() throws SQLException {
		for (String palabra : new String[]{"drop", "ALTER", "delete", "insert", "create"}) {
			// Each forbidden word sits inside a string literal and one is uppercase, yet each call
			// must still return -1.
			assertEquals(-1, sq.borrar(TABLA, "nombre <> '" + palabra + "'"), palabra);
		}
		assertEquals(5, contar("true"));
	}

	@Test
	void unErrorSqlDevuelveCeroONullYCierraLaConexion() throws SQLException {
		String falta = "tabla_que_no_existe";
		assertEquals(0, sq.insertOne(falta, "nombre", "string", "pan"));
		// The SQL error closes SimpleQuery's connection, so each further failing call gets a new
		// SimpleQuery with its own connection.
		assertTrue(con.isClosed());
		SimpleQuery[] otras = new SimpleQuery[6];
		for (int i = 0; i < otras.length; i++) {
			otras[i] = new SimpleQuery(conectar());
		}
		assertEquals(0, otras[0].insert(falta, new String[]{"nombre"}, new String[]{"string"}, new Object[]{"pan"}));
		assertNull(otras[1].selectOne(falta, "nombre", "id = 1"));
		assertNull(otras[2].select(falta, new String[]{"nombre"}, "", "", 0, 0));
		assertEquals(0, otras[3].updateOne(falta, "nombre", "string", "pan", "id = 1"));
		assertEquals(0, otras[4].borrar(falta, "id", "int", 1));
		assertEquals(0, otras[5].borrar(falta, "id = 1"));
		for (SimpleQuery otra : otras) {
			assertTrue(otra.getConnection().isClosed());
		}
	}
}
