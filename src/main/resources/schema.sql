CREATE TABLE IF NOT EXISTS jobs (
  id SERIAL PRIMARY KEY,
  type TEXT NOT NULL,
  owner TEXT,
  options TEXT,
  nodes TEXT,
  state TEXT NOT NULL
);
CREATE TABLE IF NOT EXISTS job_nodes (
  job_id INTEGER REFERENCES jobs (id),
  node TEXT,
  state TEXT,
  result TEXT
);
CREATE TABLE IF NOT EXISTS submitted_jobs (
  id SERIAL PRIMARY KEY,
  type TEXT NOT NULL,
  owner TEXT,
  input TEXT,
  sensitive_input BYTEA,
  job_id INTEGER
);
CREATE TABLE IF NOT EXISTS plan_jobs (
  id SERIAL PRIMARY KEY,
  name TEXT NOT NULL,
  parameters TEXT,
  sensitive_parameters TEXT,
  description TEXT,
  userdata TEXT,
  owner TEXT,
  project_id TEXT,
  ref TEXT,
  timeout INTEGER,
  state TEXT NOT NULL,
  result TEXT
);
