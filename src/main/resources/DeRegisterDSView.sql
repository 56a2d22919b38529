-- deregisterRPMDSView(): deletes DSView's RPM mapping data by dropping
-- the avocentdatabase.mapping_* tables.
CREATE OR REPLACE FUNCTION deregisterRPMDSView() RETURNS void AS $$
DECLARE
    t record;
BEGIN
    FOR t IN SELECT tablename FROM pg_tables
            WHERE schemaname = 'avocentdatabase' AND tablename LIKE 'mapping_%' LOOP
        EXECUTE 'DROP TABLE avocentdatabase.' || quote_ident(t.tablename);
    END LOOP;
END;
$$ LANGUAGE plpgsql;
